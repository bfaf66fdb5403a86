/*
 * A non-clickable header that groups drawer entries and holds only a label and a login flag;
 * getType returns 0 to set it apart from NavigationMenuItem, and it is allowed in every safe mode.
 */
package at.dratatia.android.model.menu;

import at.dratatia.android.model.SafeMode;

public class NavigationMenuSection implements INavigationDrawerItem {
    private String label;
    private boolean needLogin;

    private NavigationMenuSection() {
        super();
    }

    public static NavigationMenuSection create(int id, String label, boolean needLogin) {
        NavigationMenuSection menuItem = new NavigationMenuSection();
        menuItem.setLabel(label);
        menuItem.setNeedLogin(needLogin);
        return menuItem;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return true;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public boolean needLogin() {
        return needLogin;
    }

    @Override
    public boolean isClickAble() {
        return false;
    }

    /**
     * Headers are never hidden by safe mode at any level; the argument is not read, so even null
     * is accepted.
     */
    @Override
    public boolean isAllowedWithSafeMode(SafeMode safeMode) {
        return true;
    }
}
