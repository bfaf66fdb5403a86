package at.dratatia.android.model.menu;

import at.dratatia.android.model.SafeMode;

public interface INavigationDrawerItem {
    /**
     * NavigationMenuSection returns 0 for this and NavigationMenuItem returns 1.
     */
    int getType();

    String getLabel();

    boolean isEnabled();

    boolean isClickAble();

    /**
     * @param safeMode
     * @return whether item is visible with the given safe mode or not.
     */
    boolean isAllowedWithSafeMode(SafeMode safeMode);
}
