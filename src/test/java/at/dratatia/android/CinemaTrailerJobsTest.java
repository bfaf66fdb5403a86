/*
 * Robolectric tests that drive MainActivity through the navigation menu to the trailer list, the
 * cinema lists and a cinema's detail, then check the rows, spinner choices, action bar title and
 * started intents. Each test begins with AppHost.startApp or startLoggedIn, which resets the
 * portal and the app's singletons, so no test sees another's state. The helpers tap a view and
 * then poll the main looper through AppHost.waitUntil until the expected fragment is shown.
 * locateDeviceAt has to run before the app starts, so that the location is already known when the
 * nearby list is built.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.text;
import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.chooseInMenu;
import static at.dratatia.android.AppHost.select;
import static at.dratatia.android.AppHost.selected;
import static at.dratatia.android.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.fragment.CinemaDetailFragment;
import at.dratatia.android.fragment.CinemaFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.fragment.TrailerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import itpm.dratatia.me.kino.R;

/** A tall screen, so that every row of the lists shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CinemaTrailerJobsTest {

    /** The rows of the list that show the text in the TextView id. */
    private static List<View> rows(ListView list, int id) {
        // Only laid-out children are read, not adapter views. An index taken from texts()
        // therefore picks the same row only while every item is on screen, which the tall
        // qualifier on the class provides.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Taps the cinema in the shown list and returns its detail screen. */
    private static View openCinema(MainActivity activity, String name) {
        AppHost.waitUntil(() -> shown(activity) instanceof CinemaFragment);
        ListView list = activity.findViewById(R.id.cinema_list);
        // The position is the name's index among the adapter items that have a cinema name view.
        // It is used as the list position, so a row without that view placed before the cinema
        // would shift it.
        shadowOf(list).performItemClick(texts(list, R.id.text_cinema_name).indexOf(name));
        // Tapping a row swaps the container's fragment, so the detail's view is read only after
        // the detail is shown.
        AppHost.waitUntil(() -> shown(activity) instanceof CinemaDetailFragment);
        return shown(activity).getView();
    }

    /** Taps the cinema's program button and returns the cinema that the program shows. */
    private static String openProgram(MainActivity activity) {
        // The program screen opens with the cinema spinner already set, so its chosen label names
        // the cinema the program belongs to.
        activity.findViewById(R.id.buttonDetailCinemaTicket).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieFilterableFragment);
        return selected(activity.findViewById(R.id.spinner_cinema));
    }

    /** The device's last known location, set before the app resumes. */
    private static void locateDeviceAt(double latitude, double longitude) {
        // The shadow keeps this as the network provider's last known location, which the app reads
        // when it resumes.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The provider is enabled first, so that the location is not read from a disabled
        // provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void tappingATrailerPlaysItWithTheMovieTitle() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_movies_newest_trailers);
        assertTrue(shown(activity) instanceof TrailerFragment);

        ListView list = activity.findViewById(R.id.trailer_list);
        // The row's index in the laid-out children and the title's index in the adapter line up
        // because both lists skip the same items that have no title view.
        View row = rows(list, R.id.text_trailer_title).get(texts(list, R.id.text_trailer_title).indexOf("NIGHT RUNNER"));
        row.findViewById(R.id.container_trailerlist_trailer).performClick();

        // Tapping the row starts TrailerActivity instead of swapping a fragment, so the check
        // reads the next started intent.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), play.getComponent().getClassName());
        // The list shows the title in capitals, but the extra keeps the movie's own spelling, and
        // the address is built on the portal's base url.
        assertTrue(play.getStringExtra("TRAILERURI").startsWith(AppHost.PORTAL.getBaseUrl() + "/trailer/1003_"));
        assertEquals("Night Runner", play.getStringExtra("TRAILERNAME"));
    }

    @Test
    public void trailerTypesNarrowAGenreToNewestSoonOrNow() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_movies_newest_trailers);
        ListView list = activity.findViewById(R.id.trailer_list);
        Spinner type = activity.findViewById(R.id.spinner_trailer);
        Spinner genre = activity.findViewById(R.id.spinner_genre);

        // Each select waits only one looper pass, since the filter works on data already loaded.
        // Action is chosen again after each type, so every list reflects the type and the genre
        // together.
        select(type, activity.getString(R.string.filter_trailer_newest), () -> true);
        select(genre, "Action", () -> true);
        // Newest lists both Action trailers, Soon only FAR HORIZON and Now only NIGHT RUNNER, so
        // each type narrows the same genre in its own way.
        assertEquals(Arrays.asList("FAR HORIZON", "NIGHT RUNNER"), texts(list, R.id.text_trailer_title));

        select(type, activity.getString(R.string.filter_trailer_soon), () -> true);
        select(genre, "Action", () -> true);
        assertEquals(Arrays.asList("FAR HORIZON"), texts(list, R.id.text_trailer_title));

        select(type, activity.getString(R.string.filter_trailer_now), () -> true);
        select(genre, "Action", () -> true);
        assertEquals(Arrays.asList("NIGHT RUNNER"), texts(list, R.id.text_trailer_title));
    }

    @Test
    public void cinemasAllByNameAndNearByDistance() {
        // 0.8 km from Mall, 1.6 km from City
        locateDeviceAt(42.4324, 19.2471);
        // The app starts only after the location is set, so the nearby list can be sorted by
        // distance.
        MainActivity activity = AppHost.startApp();

        chooseInMenu(activity, R.string.menu_cinemas_all);
        assertTrue(shown(activity) instanceof CinemaFragment);
        // The all list is sorted by name.
        assertEquals(Arrays.asList("DRATATIA CITY", "DRATATIA COAST", "DRATATIA MALL"), texts(activity.findViewById(R.id.cinema_list), R.id.text_cinema_name));

        chooseInMenu(activity, R.string.menu_cinemas_near);
        // The nearby list goes by distance: Mall at 0.8 km, City at 1.6 km, and Coast further
        // away.
        assertEquals(Arrays.asList("DRATATIA MALL", "DRATATIA CITY", "DRATATIA COAST"), texts(activity.findViewById(R.id.cinema_list), R.id.text_cinema_name));
        // The action bar title is the chosen menu label in capitals.
        assertEquals(activity.getString(R.string.menu_cinemas_near).toUpperCase(), activity.getActionBar().getTitle());
    }

    @Test
    public void cinemaDetailShowsItsDataDialsMapsAndOpensItsProgram() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_cinemas_all);
        openCinema(activity, "DRATATIA MALL");

        assertEquals("DRATATIA MALL", text(activity, R.id.textCinemaName));
        assertEquals("Mall Avenue 12", text(activity, R.id.textDetailCinemaStreet));
        assertEquals("81000 Rivertown", text(activity, R.id.textDetailCinemaCity));
        assertEquals("Mon-Sun 11:00-01:00", text(activity, R.id.textDetailCinemaOpeningTime));
        assertEquals("Bus line 3, stop Mall", text(activity, R.id.textDetailCinemaArrival));
        assertEquals("Mall car park, free with a ticket", text(activity, R.id.textDetailCinemaParking));

        // The phone text starts an ACTION_DIAL intent with a tel: address, which leaves the call
        // itself to the dialer.
        activity.findViewById(R.id.textDetailCinemaPhone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+382 20 100 102", dial.getDataString());

        // a device has a maps app for geo addresses, the host has none
        ComponentName maps = new ComponentName("maps.app", "maps.app.Map");
        // The filter has to match the map button's implicit intent on action, DEFAULT category and
        // geo scheme; otherwise no activity resolves for it.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        activity.findViewById(R.id.buttonDetailMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo address puts the cinema's coordinates and name into the query and keeps 0,0 as
        // the centre.
        assertEquals("geo:0,0?q=42.4302,19.238(DRATATIA MALL)", map.getDataString());

        assertEquals("DRATATIA MALL", openProgram(activity));
    }

    @Test
    public void alertShowsOnlyForTheCinemaThatHasOneOnlineAndOfflineAndDialOnlyOnAPhone() {
        MainActivity activity = AppHost.startApp();
        // With no phone radio, tapping the phone number must start nothing, which the assertNull
        // below checks on each pass.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        chooseInMenu(activity, R.string.menu_cinemas_all);

        // the spice service answers in turn, so once Coast's alert shows, City's answer is in
        for (boolean online : new boolean[]{true, false}) {
            if (!online) {
                // The second pass has no active network, so the alerts have to come out the same
                // while offline.
                shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            // City's alert view is kept after going back, so that it can still be checked once
            // Coast's answer has arrived.
            View cityAlert = openCinema(activity, "DRATATIA CITY").findViewById(R.id.textDetailCinemaAlert);
            activity.findViewById(R.id.textDetailCinemaPhone).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.onBackPressed();
            TextView coastAlert = openCinema(activity, "DRATATIA COAST").findViewById(R.id.textDetailCinemaAlert);
            // Coast's alert shows only after its answer is in, so the check waits for it to become
            // visible.
            AppHost.waitUntil(() -> coastAlert.getVisibility() == View.VISIBLE);
            assertEquals("Hall 2 is closed for renovation this week.", coastAlert.getText().toString());
            assertEquals(View.GONE, cityAlert.getVisibility());
            activity.onBackPressed();
        }
    }

    @Test
    public void loggedInHerCinemaComesFirstNearbyAndAnotherCinemasProgramStillOpensForIt() {
        locateDeviceAt(42.29, 18.85);
        MainActivity activity = AppHost.startLoggedIn();

        chooseInMenu(activity, R.string.menu_cinemas_near);
        ListView list = activity.findViewById(R.id.cinema_list);
        assertEquals(Arrays.asList("DRATATIA CITY", "DRATATIA COAST", "DRATATIA MALL"), texts(list, R.id.text_cinema_name));
        // The favour marker shows on the first row, the member's own cinema, which leads the
        // nearby list ahead of the distance order.
        assertEquals(View.VISIBLE, rows(list, R.id.text_cinema_favour).get(0).findViewById(R.id.text_cinema_favour).getVisibility());

        openCinema(activity, "DRATATIA MALL");
        // Opening the program from Mall's detail while logged in still shows Mall, not the
        // member's own cinema.
        assertEquals("DRATATIA MALL", openProgram(activity));
    }
}
