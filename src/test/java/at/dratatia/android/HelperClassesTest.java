/*
 * Tests helpers under Robolectric: the session cookie store against the test portal,
 * MergeAdapter's flattening of sections, the demo-data path of CinemasRequest, and the two time
 * formatters. The tests that call the portal first start the app through AppHost, so that
 * DataStore holds a session. The adapter test builds its adapters directly on the application
 * context. The demo test switches the static Config.USE_DEMODATA and restores it, because other
 * tests in the same run see that flag.
 */
package at.dratatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.adapter.MergeAdapter;
import at.dratatia.android.adapter.SectionAdapter;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.parser.CinemaParser;
import at.dratatia.android.network.CookieManager;
import at.dratatia.android.network.api.CinemasRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import itpm.dratatia.me.kino.R;

/**
 * The helper classes: the session cookie store, MergeAdapter and the demo data loader.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    @Test
    public void sessionCookieOfTheServiceLoginIsSentSyncedAndDroppedAtLogout() throws Exception {
        // The app is started first so that DataStore holds the session id that the expected cookie
        // is built from.
        AppHost.startApp();
        // The exact value the WebView cookie store must return for the club address, in the form
        // SID=<id>.
        String session = "SID=" + DataStore.getInstance().getSessionId();
        android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();

        // without a SID parameter the portal knows the session by the cookie alone
        assertTrue(CommonUtils.getJSONForUrl(Config.URL_META).contains("\"genres\""));
        // Copies the app's own session cookie into the WebView store for URL_CLUB, so that pages
        // opened in a WebView carry the same login.
        CookieManager.getInstance().syncCookies(webCookies, Config.URL_CLUB);
        // getCookie returns every cookie for that address joined into one string, so equality also
        // shows that nothing besides the session cookie was copied.
        assertEquals(session, webCookies.getCookie(Config.URL_CLUB));

        UserManager.getInstance().logoutUser();
        // Logout must clear the WebView copy as well; null means no cookie at all is left for the
        // address.
        assertNull(webCookies.getCookie(Config.URL_CLUB));
        // The same metadata request is now refused, which shows that the app's own store dropped
        // the cookie too.
        assertTrue(CommonUtils.getJSONForUrl(Config.URL_META).contains("No valid session"));
    }

    @Test
    public void mergeAdapterCountsSectionsThroughAndShowsTheEmptyText() {
        Context context = RuntimeEnvironment.getApplication();
        // The lists are copied into ArrayLists because ArrayAdapter.clear below changes the
        // backing list, and an immutable List.of would throw UnsupportedOperationException.
        ArrayAdapter<String> movies = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(List.of("M1", "M2")));
        ArrayAdapter<String> events = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(List.of("E1")));
        MergeAdapter merge = new MergeAdapter();
        // Each SectionAdapter is added just before its content adapter, and that order is what
        // puts a header above its rows.
        merge.addAdapter(new SectionAdapter(context, R.layout.layout_reminder_section_item, "Movies", movies));
        merge.addAdapter(movies);
        merge.addAdapter(new SectionAdapter(context, R.layout.layout_reminder_section_item, "Events", events));
        merge.addAdapter(events);
        // This text is used only once every added adapter is empty.
        merge.setNoItemsText("Nothing yet");

        // Flattened positions: Movies header 0, M1 1, M2 2, Events header 3, E1 4.
        assertEquals(List.of("Movies", "M1", "M2", "Events", "E1"), items(merge));
        // Each added adapter gets its own view type in order of addition: first header 0, movies
        // 1, second header 2, events 3, so M1 and M2 share type 1.
        assertEquals(List.of(0, 1, 1, 2, 3), types(merge));
        // Position 3 is the Events header, and its view holds the title in
        // textReminder_SectionTitle.
        assertEquals("Events", text(merge, 3, R.id.textReminder_SectionTitle));
        assertEquals("E1", text(merge, 4, android.R.id.text1));

        // an emptied section takes its header with it
        movies.clear();
        // Clearing movies drops the count from 5 to 2 and hides the Movies header along with its
        // rows.
        assertEquals(List.of("Events", "E1"), items(merge));
        // The remaining rows keep types 2 and 3 although their positions moved, because a type
        // belongs to an adapter and not to a position.
        assertEquals(List.of(2, 3), types(merge));

        events.clear();
        assertEquals(List.of("Nothing yet"), items(merge));
        // The empty row takes the last view type, one past the types the added adapters use.
        assertEquals(List.of(merge.getViewTypeCount() - 1), types(merge));
        // The empty-text row can't be clicked.
        assertFalse(merge.isEnabled(0));
        assertEquals("Nothing yet", ((TextView) merge.getView(0, null, new FrameLayout(context))).getText().toString());
    }

    /**
     * getItem for each position in order, giving the list as a ListView would walk it.
     */
    private static List<Object> items(MergeAdapter merge) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < merge.getCount(); i++) {
            items.add(merge.getItem(i));
        }
        return items;
    }

    /**
     * getItemViewType for each position, in the same order as items.
     */
    private static List<Integer> types(MergeAdapter merge) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < merge.getCount(); i++) {
            types.add(merge.getItemViewType(i));
        }
        return types;
    }

    private static String text(MergeAdapter merge, int position, int id) {
        // Builds the row with a fresh FrameLayout as its parent, as a list would, and reads the
        // TextView with the given id through AppHost.text.
        return AppHost.text(merge.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication())), id);
    }

    @Test
    public void demoDataGivesTheCinemasThatThePortalGives() throws Exception {
        AppHost.startApp();
        // The first load is made with demo data off, so it comes from the portal.
        String network = new CinemasRequest().loadDataFromNetwork();
        String demo;
        // The flag is static and global, so it is switched on only around the second load; finally
        // puts it back even if the load throws, so later tests still reach the portal.
        Config.USE_DEMODATA = true;
        try {
            demo = new CinemasRequest().loadDataFromNetwork();
        } finally {
            Config.USE_DEMODATA = false;
        }

        List<String> fromNetwork = describe(network);
        // The portal serves three cinemas.
        assertEquals(3, fromNetwork.size());
        assertEquals(fromNetwork, describe(demo));
    }

    private static List<String> describe(String json) {
        // parseJSON returns a map whose value order isn't fixed, so each cinema becomes one line
        // of all its fields and the lines are sorted; the comparison then ignores order but
        // compares every field.
        return new CinemaParser().parseJSON(json).values().stream()
                .map(c -> c.getCenterId() + " " + c.getName() + " " + c.getStreet() + " " + c.getCity() + " " + c.getPhone() + " "
                        + c.getLatitude() + "," + c.getLongitude() + " " + c.getOpeningHours() + " " + c.isVista())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void ticketTimesInTheCinemasZoneLeaveTheProgramTimesInTheDevicesZone() {
        // The calendar is in the device's default time zone.
        Calendar showing = Calendar.getInstance();
        showing.set(2026, Calendar.JULY, 1, 20, 15);
        // Its result is ignored; the call is made only to check that it leaves no trace on the
        // calendar or on the zone that the next formatter uses.
        CommonUtils.getTimeStringForUIFixedTimeZone(showing);
        // The expected value is HH:mm from a fresh SimpleDateFormat in the JVM's default zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(showing.getTime()), CommonUtils.getTimeStringForUI(showing));
    }
}
