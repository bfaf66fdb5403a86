package at.dratatia.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import at.dratatia.android.Util.Config;
import at.dratatia.android.customviews.SafeModeView;
import at.dratatia.android.fragment.HomeFragment;
import at.dratatia.android.fragment.MenuFragment;
import at.dratatia.android.fragment.QuickTicketFragment;
import at.dratatia.android.fragment.RegisterFragment;
import at.dratatia.android.fragment.UserInformationFragment;
import at.dratatia.android.listener.FilterableFragment;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.SafeModeListener;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.SafeModeTicketingListener;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.menu.INavigationDrawerItem;
import at.dratatia.android.model.menu.NavigationMenuItem;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

/**
 * Hosts the screens in R.id.container and the menu, opened from the action bar's home button.
 */
public class MainActivity extends FragmentActivity implements MenuFragment.NavigationDrawerCallbacks,
        SafeModeListener, SafeModeTicketingListener, QuickTicketFragment.QuickTicketCallBacks {

    private MenuFragment menuFragment;
    private View menuContainer;
    private SafeModeView safeModeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        menuContainer = findViewById(R.id.navigation_drawer);
        safeModeView = (SafeModeView) findViewById(R.id.safemode_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        menuFragment = new MenuFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, menuFragment).commit();

        SafeModeManager.getInstance().getSafeModeStatus(this);

        DataStore.getInstance().doStartupRequest(false, new RequestListener<Boolean>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(MainActivity.this, R.string.emptyview_not_data_reachable, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestSuccess(Boolean success) {
                // a logged-in user logs in again in the new service session
                UserManager.getInstance().loginUserAgain();
                menuFragment.updateMenu();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((Dratatia) getApplication()).onActivityResumed(this);

        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                DataStore.getInstance().setLatitude(location.getLatitude());
                DataStore.getInstance().setLongitude(location.getLongitude());
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        ((Dratatia) getApplication()).onActivityPaused(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            menuContainer.setVisibility(menuContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the item's fragment in the container; a login-only item opens the login while nobody
     * is logged in. The step goes on the back stack where the caller asks for it.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, INavigationDrawerItem item, boolean addToBackStack) {
        menuContainer.setVisibility(View.GONE);
        NavigationMenuItem menuItem = (NavigationMenuItem) item;

        if (menuItem.needLogin() && !UserManager.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        Fragment fragment;
        if (RegisterFragment.class.getName().equals(menuItem.getFragmentFQFN())) {
            fragment = UserInformationFragment.newInstance(Config.URL_LOGIN_REGISTER);
        } else {
            fragment = Fragment.instantiate(this, menuItem.getFragmentFQFN());
        }
        if (fragment instanceof FilterableFragment) {
            ((FilterableFragment) fragment).setInitialFilter(menuItem.getFilterType());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();

        if (menuItem.isUpdateActionBarTitle()) {
            setActionBarTitle(menuItem.getLabel().toUpperCase());
        }
    }

    public void setActionBarTitle(String title) {
        getActionBar().setTitle(title);
    }

    public void setupActionbarForHomeFragment() {
        setActionBarTitle(getString(R.string.app_name));
    }

    public void openQuickTicket() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new QuickTicketFragment())
                .addToBackStack(null)
                .commit();
    }

    /**
     * QuickTicketFragment needs its host as callback; it opens the ticketing itself.
     */
    @Override
    public void onSubmitQuickticket() {
    }

    @Override
    public void onSafeModeReceived(SafeMode safeMode) {
        safeModeView.setVisibility(safeMode.getValue() > SafeMode.DISABLED.getValue() ? View.VISIBLE : View.GONE);
        menuFragment.setSafeMode(safeMode);
    }

    @Override
    public void onDataReceived(SafeMode safeMode, boolean noTicketing) {
        onSafeModeReceived(safeMode);
    }
}
