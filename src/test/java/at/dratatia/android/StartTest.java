package at.dratatia.android;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import at.dratatia.android.model.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import itpm.dratatia.me.kino.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndShowsHome() {
        MainActivity activity = AppHost.startApp();
        assertEquals(3, DataStore.getInstance().getCinemas().size());
        TextView movies = activity.findViewById(R.id.home_movies);
        assertEquals(activity.getString(R.string.menu_movies_now), movies.getText().toString());
    }
}
