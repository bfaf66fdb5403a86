/*
 * Checks the first steps a user takes from Home and the drawer: the teaser image, Movies now,
 * registration, and the entries that need a login. Each test starts the app through AppHost, as a
 * guest or logged in. It acts by a click or chooseInMenu, then reads the shown fragment, the
 * action bar title, the loaded URL or the started intent.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.chooseInMenu;
import static at.dratatia.android.AppHost.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import at.dratatia.android.Util.Config;
import at.dratatia.android.fragment.HomeFragment;
import at.dratatia.android.fragment.MovieDetailFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.fragment.UserInformationFragment;
import at.dratatia.android.model.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import itpm.dratatia.me.kino.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeShowsTheTeaserMovieOfTheTopList() {
        MainActivity activity = AppHost.startApp();

        // The teaser image opens the detail of ROCKET CATS, and the test waits for that detail
        // fragment before reading its title.
        activity.findViewById(R.id.home_image).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieDetailFragment);

        TextView title = activity.findViewById(R.id.textMovieDetail_MovieTitle);
        assertEquals("ROCKET CATS", title.getText().toString());
    }

    @Test
    public void moviesNowFromTheMenuShowsTheProgram() {
        MainActivity activity = AppHost.startApp();

        chooseInMenu(activity, R.string.menu_movies_now);

        assertTrue(shown(activity) instanceof MovieFilterableFragment);
        ExpandableListView program = activity.findViewById(R.id.moviefilterable_list);
        // Only a non-empty program is required, and the action bar title must be the menu label in
        // upper case.
        assertTrue(program.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(activity.getString(R.string.menu_movies_now).toUpperCase(), activity.getActionBar().getTitle());
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        MainActivity activity = AppHost.startApp();

        chooseInMenu(activity, R.string.menu_profile_register);

        assertTrue(shown(activity) instanceof UserInformationFragment);
        // The registration page is the login-register URL with the current session id and
        // forceapp=1.
        assertEquals(Config.URL_LOGIN_REGISTER + "?SID=" + DataStore.getInstance().getSessionId() + "&forceapp=1", loadedUrl(activity));
    }

    @Test
    public void loginOnlyEntriesShowAfterLoginAndAskForItBefore() {
        MainActivity activity = AppHost.startApp();
        // As a guest, the user tickets tile starts LoginActivity instead of opening a screen of
        // its own.
        activity.findViewById(R.id.home_user_tickets).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // A fresh logged-in activity replaces the guest one; Settings is identified by its class
        // name.
        activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_settings);
        assertEquals("at.dratatia.android.fragment.SettingFragment", shown(activity).getClass().getName());

        // Login / Logout asks; Cancel returns to the screen before, and Back to the one before that
        chooseInMenu(activity, R.string.menu_profile_login);
        // The dialog's negative button is Cancel; a waitUntil whose condition holds at once comes
        // before each read of the shown fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(() -> true);
        assertEquals("at.dratatia.android.fragment.SettingFragment", shown(activity).getClass().getName());
        activity.onBackPressed();
        AppHost.waitUntil(() -> true);
        assertTrue(shown(activity) instanceof HomeFragment);
    }
}
