/*
 * Lets a fragment receive a starting filter, given as a navigation menu type.
 */
package at.dratatia.android.listener;

import at.dratatia.android.model.menu.NavigationMenuItem;

public interface FilterableFragment {
    public void setInitialFilter(NavigationMenuItem.MENUTYPE menuType);
}
