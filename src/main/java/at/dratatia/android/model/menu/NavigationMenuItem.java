/*
 * Describes one clickable navigation drawer entry: a numeric id, a label, the fully qualified name
 * of the fragment it opens, an optional movie or cinema filter type and two flags. Instances are
 * built only through the static create factories, which fill the fields through the setters.
 * getType returns 1, which separates these entries from section headers, which return 0.
 * isAllowedWithSafeMode hides a fixed set of ids depending on the safe mode level.
 */
package at.dratatia.android.model.menu;

import android.content.Context;

import at.dratatia.android.model.SafeMode;

/**
 * Navigation submenu entry. It has an id, label and a fragment full qualified file value.
 */
public class NavigationMenuItem implements INavigationDrawerItem {

    private int id;
    private String label;
    private String fragmentFQFN;
    /**
     * Stays null unless the create overload that takes a MENUTYPE is used or setFilterType is
     * called.
     */
    private MENUTYPE type;
    private boolean needLogin;
    private boolean updateActionBarTitle;


    private NavigationMenuItem() {
        super();
    }

    /**
     * Delegates to the other create overload and then sets the filter type, so both overloads
     * build the same item apart from the filter.
     */
    public static NavigationMenuItem create(int id, String label, boolean updateActionBarTitle, String fragmentFQFN, MENUTYPE type, Context context, boolean needLogin) {
        NavigationMenuItem menuItem;
        menuItem = create(id, label, updateActionBarTitle, fragmentFQFN, context, needLogin);
        menuItem.setFilterType(type);
        return menuItem;
    }

    public static NavigationMenuItem create(int id, String label, boolean updateActionBarTitle, String fragmentFQFN, Context context, boolean needLogin) {
        NavigationMenuItem menuItem = new NavigationMenuItem();
        menuItem.setFragmentFQFN(fragmentFQFN);
        menuItem.setId(id);
        menuItem.setLabel(label);
        menuItem.setUpdateActionBarTitle(updateActionBarTitle);
        menuItem.setNeedLogin(needLogin);
        return menuItem;
    }

    public MENUTYPE getFilterType() {
        return type;
    }

    public void setFilterType(MENUTYPE type) {
        this.type = type;
    }

    public enum MENUTYPE {
        MOVIE_COMING_SOON,
        MOVIE_NOW,
        MOVIE_TOP,
        MOVIE_NEW,
        CINEMA_ALL,
        CINEMA_NEAR
    }

    @Override
    public int getType() {
        return 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFragmentFQFN() {
        return fragmentFQFN;
    }

    public void setFragmentFQFN(String fragmentFQFN) {
        this.fragmentFQFN = fragmentFQFN;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean needLogin() {
        return needLogin;
    }

    @Override
    public boolean isClickAble() {
        return true;
    }

    /**
     * Ids 401, 402 and 405 are hidden from LEVEL_1 upward, and 403 and 406 from LEVEL_2 upward, by
     * comparing getValue results; every other id is allowed. For example, id 403 stays visible at
     * LEVEL_1 but not at LEVEL_2. Because && short-circuits, safeMode is only dereferenced for
     * those five ids.
     */
    @Override
    public boolean isAllowedWithSafeMode(SafeMode safeMode) {
        // certain menu ids are hidden once the safe mode reaches the given level
        return  !(getId() == 401 && safeMode.getValue() >= SafeMode.LEVEL_1.getValue()) &&
                !(getId() == 402 && safeMode.getValue() >= SafeMode.LEVEL_1.getValue()) &&
                !(getId() == 403 && safeMode.getValue() >= SafeMode.LEVEL_2.getValue()) &&
                !(getId() == 405 && safeMode.getValue() >= SafeMode.LEVEL_1.getValue()) &&
                !(getId() == 406 && safeMode.getValue() >= SafeMode.LEVEL_2.getValue());
    }

    public boolean isUpdateActionBarTitle() {
        return updateActionBarTitle;
    }

    public void setUpdateActionBarTitle(boolean updateActionBarTitle) {
        this.updateActionBarTitle = updateActionBarTitle;
    }
}
