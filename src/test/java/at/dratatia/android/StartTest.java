package at.dratatia.android;

import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.chooseInMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import at.dratatia.android.fragment.MovieDetailFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.fragment.UserInformationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import itpm.dratatia.me.kino.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeShowsTheTeaserMovieOfTheTopList() {
        MainActivity activity = AppHost.startApp();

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
        assertTrue(program.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(activity.getString(R.string.menu_movies_now).toUpperCase(), activity.getActionBar().getTitle());
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        MainActivity activity = AppHost.startApp();

        chooseInMenu(activity, R.string.menu_profile_register);

        assertTrue(shown(activity) instanceof UserInformationFragment);
        assertTrue(shown(activity).getArguments().toString().contains("/user/register/"));
    }

    @Test
    public void loginOnlyEntriesShowAfterLoginAndAskForItBefore() {
        MainActivity activity = AppHost.startApp();
        activity.findViewById(R.id.home_user_tickets).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_settings);
        assertEquals("at.dratatia.android.fragment.SettingFragment", shown(activity).getClass().getName());
    }
}
