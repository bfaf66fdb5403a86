package at.dratatia.android.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.dratatia.android.Util.Config;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.menu.INavigationDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation menu: Config.getMenu for the login state, less the items that the safe mode
 * hides. Sections are headers; a click on an item goes to the activity.
 */
public class MenuFragment extends ListFragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, INavigationDrawerItem item, boolean addToBackStack);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private SafeMode safeMode = SafeMode.DISABLED;
    private final List<INavigationDrawerItem> items = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the login state may have changed since the menu was built
        updateMenu();
    }

    public void setSafeMode(SafeMode safeMode) {
        this.safeMode = safeMode;
        updateMenu();
    }

    public void updateMenu() {
        if (getActivity() == null) {
            return;
        }
        items.clear();
        for (INavigationDrawerItem item : Config.getMenu(UserManager.getInstance().isLoggedIn())) {
            if (item.isAllowedWithSafeMode(safeMode)) {
                items.add(item);
            }
        }
        setListAdapter(new ArrayAdapter<INavigationDrawerItem>(getActivity(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                INavigationDrawerItem item = getItem(position);
                view.setText(item.getLabel());
                view.setTypeface(null, item.isClickAble() ? Typeface.NORMAL : Typeface.BOLD);
                return view;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position).isClickAble();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mCallbacks.onNavigationDrawerItemSelected(position, items.get(position), true);
    }
}
