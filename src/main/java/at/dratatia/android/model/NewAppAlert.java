/*
 * Immutable answer to the new-app-alert request, holding only whether to show the menu.
 */
package at.dratatia.android.model;

public class NewAppAlert {
    private final boolean showMenu;

    public NewAppAlert(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public boolean isShowMenu() {
        return showMenu;
    }
}
