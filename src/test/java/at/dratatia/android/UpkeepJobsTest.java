/*
 * Runs MainActivity and LoginActivity under Robolectric against the portal in AppHost.PORTAL,
 * whose state carries over between starts in one process. Each test starts the app through
 * AppHost, drives it through the drawer menu and the views, and then checks the portal's records,
 * the shared CookieManager, the log, the analytics hits or the DataStore session. Some tests turn
 * the app's surroundings: the network is cut, the portal's data folder is swapped by reflection,
 * the demo-data flag is set, or the cache and the main looper are aged by seven minutes. The
 * folder, the network and the flag are set back in finally blocks. A class-wide default crash
 * handler is installed first, so the crash test can see what the app's handler passes on.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.text;
import static at.dratatia.android.AppHost.chooseInMenu;
import static at.dratatia.android.AppHost.loadedUrl;
import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.fragment.CinemaDetailFragment;
import at.dratatia.android.fragment.EventDetailFragment;
import at.dratatia.android.fragment.HomeFragment;
import at.dratatia.android.fragment.MovieDetailFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.menu.INavigationDrawerItem;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import itpm.dratatia.me.kino.R;
import portal.PortalServer;

/**
 * Web pages with the session's cookies, safe mode, offline start, session upkeep and demo data.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepJobsTest {

    /** Crashes that the app's handler handed on; it stands at the end of the handler chain instead of the JVM's exit. */
    private static final List<Throwable> HANDED_ON = new ArrayList<>();
    /**
     * The default handler in place before this class ran, kept so it can be put back once the
     * class is done.
     */
    private static Thread.UncaughtExceptionHandler jvmHandler;
    /**
     * Computed once, when the class loads, in LocalDate's ISO form. It is compared with the dates
     * of showings, so a run that crosses midnight compares against the earlier day.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    @BeforeClass
    public static void catchHandedOnCrashes() {
        // Runs before any test of the class starts the app. A handler that the app installs
        // afterwards therefore finds the recorder below as the default in place.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> HANDED_ON.add(e));
    }

    @AfterClass
    public static void restoreCrashHandler() {
        // Puts the earlier handler back, so later test classes in the same JVM no longer record
        // into HANDED_ON.
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private static String sid() {
        // Read afresh on each call, so a test can see the id change after a session renewal.
        return DataStore.getInstance().getSessionId();
    }

    /** A further start of MainActivity in the same process, without resetting the portal. */
    private static MainActivity launch() {
        // setup() creates, starts and resumes the activity. The wait returns only once Home is the
        // shown fragment, so callers can open the menu straight away.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitUntil(() -> shown(activity) instanceof HomeFragment);
        return activity;
    }

    private static List<String> menu(MainActivity activity) {
        // The drawer list keeps the framework's list id. Every adapter item is cast to
        // INavigationDrawerItem, so an item of any other type throws a ClassCastException.
        ListView menu = activity.findViewById(android.R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(((INavigationDrawerItem) menu.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    /** Idles the app for a second of real time, for steps that must not happen. */
    private static void settle() {
        // The condition turns true only after a full second of wall clock, so the wait lasts that
        // long whatever the app does in the meantime.
        long end = System.currentTimeMillis() + 1000;
        AppHost.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Seven minutes pass: the main looper's clock runs on, and the request cache (which RoboSpice
     * dates by the file clock, which Robolectric doesn't move) gets as old as it would on a device.
     */
    private static void sevenMinutesPass() throws Exception {
        // The same age on the wall clock: the cache files are dated seven minutes back from now.
        long old = System.currentTimeMillis() - Duration.ofMinutes(7).toMillis();
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "robospice-cache");
        // Files.walk also visits the cache folder itself. It throws NoSuchFileException when that
        // folder doesn't exist yet, so a request must have been cached before this is called. The
        // result of setLastModified is not checked.
        try (var files = Files.walk(cache.toPath())) {
            files.forEach(path -> path.toFile().setLastModified(old));
        }
        // Moves the main looper's clock seven minutes ahead and runs each task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
    }

    /**
     * Pops intents off the application's queue of started activities until one names the given
     * class. Intents for other classes, and intents without a component, are taken off the queue
     * and dropped. Intents queued after the match stay in the queue. The one-element array lets
     * the lambda hand back the intent it found.
     */
    private static Intent nextStarted(Class<?> activity) {
        Intent[] found = new Intent[1];
        AppHost.waitUntil(() -> {
            for (Intent intent; found[0] == null
                    && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void menuWebPagesLoadTheirAddressWithTheSessionCookie() {
        MainActivity activity = AppHost.startLoggedIn();
        // The expected query for member pages; for a session id s it reads "?SID=s&forceapp=1".
        String session = "?SID=" + sid() + "&forceapp=1";

        // Each row pairs a menu entry's string id with the address it must load. A null id marks
        // the base data page, which has no menu entry of its own.
        for (Object[] page : new Object[][]{{R.string.menu_club_my, Config.URL_CLUB + session},
                {R.string.menu_profile_cards, Config.URL_MY_CARDS + session}, {null, Config.URL_USER_INFORMATION + session},
                {R.string.MenuEntryAGB, Config.AGB_URL + "?forceapp=1"},
                {R.string.MenuEntryBonusCardAGB, Config.CBC_AGB_URL + "?forceapp=1"},
                {R.string.MenuEntryImpressum, Config.IMPRESSUM_URL + "?forceapp=1"},
                {R.string.MenuEntryDataPrivacy, Config.DATA_PRIVACY_URL + "?forceapp=1"}}) {
            // Cookies are cleared before each page, so a SID cookie found afterwards must have
            // been set by loading this page.
            CookieManager.getInstance().removeAllCookies(null);
            if (page[0] == null) {
                // the base data page opens from the settings
                chooseInMenu(activity, R.string.menu_profile_settings);
                activity.findViewById(R.id.buttonSettingsData).performClick();
            } else {
                chooseInMenu(activity, (Integer) page[0]);
            }
            String address = loadedUrl(activity);
            assertEquals(page[1], address);
            // Only addresses that carry SID= get the cookie check.
            if (address.contains("SID=")) {
                // only the member's pages sync the session cookie; the static pages load without it
                assertTrue(String.valueOf(CookieManager.getInstance().getCookie(address)).contains("SID=" + sid()));
            }
        }
    }

    /** Hands the link to the shown page's web view as a tap on it would and returns the address that a rotation restores. */
    private static String tapLinkThenRestoredAddress(MainActivity activity, String link) {
        // Calls the client's String overload of shouldOverrideUrlLoading directly, so no page load
        // is involved.
        WebView web = AppHost.webView(shown(activity).getView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // The bundle's "currentUrl" entry is what the fragment would restore after a rotation. It
        // is null if the fragment saved none.
        Bundle saved = new Bundle();
        shown(activity).onSaveInstanceState(saved);
        return saved.getString("currentUrl");
    }

    @Test
    public void termsPagesLogNoCookieValue() {
        MainActivity activity = AppHost.startLoggedIn();
        // the terms pages finish loading while the session cookie is in the shared store
        for (int page : new int[]{R.string.MenuEntryAGB, R.string.MenuEntryBonusCardAGB, R.string.MenuEntryDataPrivacy}) {
            chooseInMenu(activity, page);
            String address = loadedUrl(activity);
            // The SID cookie is put under the terms page's own address before the finished-load
            // callback runs, so the callback finds it in the store.
            CookieManager.getInstance().setCookie(address, "SID=" + sid());
            WebView web = AppHost.webView(shown(activity).getView());
            shadowOf(web).getWebViewClient().onPageFinished(web, address);
        }
        // Every log line captured for this test is scanned.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.startsWith("cookies") && log.msg.contains(sid()));
        }
    }

    @Test
    public void aPdfInTheCardsPageOpensInAViewerAndTheCardsPageStaysToRestore() {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_cards);
        String cards = loadedUrl(activity);
        String pdf = AppHost.PORTAL.getBaseUrl() + "/cards/terms.pdf";
        String restored = tapLinkThenRestoredAddress(activity, pdf);
        // The activity's queue of started intents is read; a null here would make the next line
        // throw.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(pdf, viewer.getDataString());
        // The address to restore must still be the cards page, not the PDF.
        assertEquals(cards, restored);
    }

    @Test
    public void linksThatTheClubPageHandsToOtherAppsLeaveTheClubPageToRestore() {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_club_my);
        String club = loadedUrl(activity);
        // A PDF on the portal, a mailto link and an outside page marked with the external
        // fragment: each one must leave the web view.
        for (String link : new String[]{AppHost.PORTAL.getBaseUrl() + "/club/rules.pdf", "mailto:club@example.org",
                "https://example.org/partner#external=1"}) {
            assertEquals(club, tapLinkThenRestoredAddress(activity, link));
            // getNextStartedActivity takes one intent off the queue per link, so each link must
            // start an activity of its own.
            assertTrue(link, shadowOf(activity).getNextStartedActivity() != null);
        }
    }

    @Test
    public void ticketingActsOnThePortalsSafeModeWhileTheMenuTrustsTheReleaseBuild() throws Exception {
        AppHost.startLoggedIn();
        AppHost.PORTAL.setSafeMode(2, 1);
        MainActivity activity = launch();
        // release builds don't ask for the safe mode status: no banner, all member entries
        assertEquals(View.GONE, activity.findViewById(R.id.safemode_view).getVisibility());
        assertTrue(menu(activity).contains(activity.getString(R.string.menu_profile_settings)));

        // an event's abo can't be bought: its section hides and a tap opens no ticketing
        assertAboOpensNoTicketing(activity);
        // Checked after the helper returns, once the event detail has had its settle time.
        assertEquals(View.GONE, activity.findViewById(R.id.container_event_detail_abo).getVisibility());

        // a cinema's ticketing check hands the level to the app: banner shows, level 1+2 entries go
        activity.onBackPressed();
        chooseInMenu(activity, R.string.menu_cinemas_all);
        shadowOf((ListView) activity.findViewById(R.id.cinema_list)).performItemClick(0);
        // The banner is awaited together with the detail, because it shows only once the cinema's
        // ticketing check has answered.
        AppHost.waitUntil(() -> shown(activity) instanceof CinemaDetailFragment
                && activity.findViewById(R.id.safemode_view).getVisibility() == View.VISIBLE);
        // a tap opens the banner's text, which falls back by itself
        activity.findViewById(R.id.container_safemode_small).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_safemode_big).getVisibility());
        // Ten seconds of looper time let the banner's own fallback task run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_safemode_small).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container_safemode_big).getVisibility());
        // The entry list is read again after the safe mode reached the app, because the menu built
        // at launch still held every member entry.
        List<String> entries = menu(activity);
        for (int hidden : new int[]{R.string.menu_profile_settings, R.string.menu_profile_tickets, R.string.menu_profile_remember,
                R.string.menu_profile_login, R.string.menu_profile_register}) {
            assertFalse(entries.contains(activity.getString(hidden)));
        }
        assertTrue(entries.contains(activity.getString(R.string.menu_profile_cards)));
    }

    /** Opens the abo event at Mall (102) from the menu and taps its first abo button once the safe mode came: no ticketing opens. */
    private static void assertAboOpensNoTicketing(MainActivity activity) {
        // The wait returns once the events fragment's list view exists, so the spinner beside it
        // can be used.
        chooseInMenu(activity, R.string.menu_events_current);
        AppHost.waitUntil(() -> activity.findViewById(R.id.event_list) != null);
        Spinner cinemas = activity.findViewById(R.id.spinner_event_cinema);
        // Null items are skipped. If several cinemas match, the last one stays selected; if none
        // matches, the selection is left as it was.
        for (int i = 0; i < cinemas.getCount(); i++) {
            if (cinemas.getItemAtPosition(i) != null && ((Cinema) cinemas.getItemAtPosition(i)).getCenterId() == 102) {
                cinemas.setSelection(i);
            }
        }
        // The condition already holds, so this call does only the idling that waitUntil does
        // before it first checks.
        AppHost.waitUntil(() -> true);
        ListView events = activity.findViewById(R.id.event_list);
        // Clicks the first abo event in the list. performItemClick's result is the condition, so
        // an empty or still-loading list, or a click nobody handles, keeps the wait going.
        AppHost.waitUntil(() -> {
            for (int i = 0; i < events.getAdapter().getCount(); i++) {
                if (events.getAdapter().getItem(i) instanceof Event && ((Event) events.getAdapter().getItem(i)).isAbo()) {
                    return shadowOf(events).performItemClick(i);
                }
            }
            return false;
        });
        // Exactly two abo buttons must be in place before the tap.
        AppHost.waitUntil(() -> shown(activity) instanceof EventDetailFragment
                && ((ViewGroup) activity.findViewById(R.id.container_event_detail_abo_buttons)).getChildCount() == 2);
        // A second passes before and after the tap, so the safe-mode answer can arrive first and a
        // ticketing screen would have time to open.
        settle();
        ((ViewGroup) activity.findViewById(R.id.container_event_detail_abo_buttons)).getChildAt(0).performClick();
        settle();
        assertTrue(shown(activity) instanceof EventDetailFragment);
    }

    @Test
    public void showingsOfTheProgramAndAbosOpenNoTicketingWhileThePortalStopsIt() {
        // Unlike the test above, no member is logged in here.
        MainActivity activity = AppHost.startApp();
        AppHost.PORTAL.setSafeMode(0, 1);
        chooseInMenu(activity, R.string.menu_movies_now);
        AppHost.waitUntil(() -> shown(activity) instanceof MovieFilterableFragment);
        // The condition holds at once; the wait below does the actual waiting for tomorrow's
        // program.
        AppHost.select(activity.findViewById(R.id.spinner_date), activity.getString(R.string.tommorow), () -> true);
        // a showing with free seats tomorrow: its row, once tomorrow's seat status came
        ExpandableListView program = activity.findViewById(R.id.moviefilterable_list);
        GridView[] showings = new GridView[1];
        // The assignment inside the condition keeps the row for later lines. The && stops at a
        // null row, and a nonzero ticket means the row's seat status has arrived.
        AppHost.waitUntil(() -> (showings[0] = showingsOf(program, "NIGHT RUNNER")) != null && ticket(showings[0], "20:15") != 0);

        // the row's ticketing check answers: the ticket turns red and a tap opens no ticketing
        AppHost.waitUntil(() -> ticket(showings[0], "20:15") == R.drawable.ic_ticket_red);
        cell(showings[0], "20:15").performClick();
        // A second passes after the tap; the program still being shown means no ticketing screen
        // replaced it.
        settle();
        assertTrue(shown(activity) instanceof MovieFilterableFragment);

        // at safe mode level 0 too
        assertAboOpensNoTicketing(activity);
    }

    /** The showings row of a movie in the program list. */
    private static GridView showingsOf(ExpandableListView program, String title) {
        // getGroupView with no view to reuse inflates a fresh row on each call. The showings grid
        // is the first child of the group whose title matches exactly.
        ExpandableListAdapter adapter = program.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, true, null, program);
            if (text(group, R.id.textMovieTitle).equals(title)) {
                return adapter.getChildView(g, 0, true, null, program).findViewById(R.id.gridViewProgram);
            }
        }
        return null;
    }

    /** Tomorrow's showing at the time in a showings row, or null. */
    private static View cell(GridView showings, String time) {
        // A cell needs both the time and tomorrow's date. A row that has "20:15" today and
        // tomorrow yields only tomorrow's cell.
        for (int i = 0; i < showings.getAdapter().getCount(); i++) {
            View cell = showings.getAdapter().getView(i, null, showings);
            if (text(cell, R.id.textMovieProgramTime).equals(time)
                    && CommonUtils.getDateString(((Program) showings.getAdapter().getItem(i)).getDateTime()).equals(TOMORROW)) {
                return cell;
            }
        }
        return null;
    }

    /** The ticket icon's drawable of tomorrow's showing at the time, 0 while it has none. */
    private static int ticket(GridView showings, String time) {
        View cell = cell(showings, time);
        // getCreatedFromResId gives the resource the drawable was loaded from, so it can be
        // compared with R.drawable ids.
        Drawable icon = cell == null ? null : ((ImageView) cell.findViewById(R.id.imageMovieProgramIcon)).getDrawable();
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void offlineStartShowsTheDataOfTheLastOnlineStart() throws Exception {
        // The online start records Home's teaser title and the cinema names, which the offline
        // start must show again.
        MainActivity online = AppHost.startApp();
        String teaser = teaserTitle(online);
        chooseInMenu(online, R.string.menu_cinemas_all);
        List<String> cinemas = texts(online.findViewById(R.id.cinema_list), R.id.text_cinema_name);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state in place before the test, kept so the finally block can put it back.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        AppHost.prepare();
        // A null active network is how the app is made to see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the portal's data is gone too, so nothing can come from the network
        String portalData = setPortalData(Files.createTempDirectory("portal-empty").toString());
        // The network and the portal's folder are put back even if an assertion fails, because the
        // portal stays shared with later tests.
        try {
            MainActivity offline = launch();
            assertEquals(teaser, teaserTitle(offline));
            chooseInMenu(offline, R.string.menu_cinemas_all);
            assertEquals(cinemas, texts(offline.findViewById(R.id.cinema_list), R.id.text_cinema_name));
            // The club's member entry stays out of the menu while offline.
            assertFalse(menu(offline).contains(offline.getString(R.string.menu_club_my)));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            setPortalData(portalData);
        }
    }

    /** Points the portal at another folder of data files and returns the one it had. */
    private static String setPortalData(String folder) throws ReflectiveOperationException {
        // The portal's private dataDir field is read and written by reflection. A renamed field
        // throws NoSuchFieldException.
        Field dataDir = PortalServer.class.getDeclaredField("dataDir");
        dataDir.setAccessible(true);
        String old = (String) dataDir.get(AppHost.PORTAL);
        dataDir.set(AppHost.PORTAL, folder);
        return old;
    }

    /** Opens the movie of Home's teaser and reads its title. */
    private static String teaserTitle(MainActivity activity) {
        // Taps Home's teaser image; the title is read from the movie detail that opens.
        activity.findViewById(R.id.home_image).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieDetailFragment);
        return text(activity, R.id.textMovieDetail_MovieTitle);
    }

    @Test
    public void renewalEverySevenMinutesLogsTheMemberInAgainOrAsksForTheLogin() throws Exception {
        AppHost.startLoggedIn();
        String first = sid();

        sevenMinutesPass();
        // The session id must change, and the portal's session table must map the new id to the
        // same key "501" under which its user table holds her.
        AppHost.waitUntil(() -> !first.equals(sid()) && "501".equals(AppHost.PORTAL.getSessions().get(sid())));
        assertTrue(UserManager.getInstance().isLoggedIn());

        // the portal no longer takes her stored password (her account is gone): the next renewal
        // sends her to the login
        AppHost.PORTAL.getUsers().remove("501");
        sevenMinutesPass();
        // The login intent may come after other started activities, so nextStarted drops any
        // intents before it.
        Intent login = nextStarted(LoginActivity.class);
        assertTrue(login.getBooleanExtra("logout", false));
        // Running LoginActivity with that intent is what leaves the member logged out.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void renewalLogsAFacebookMemberInAgainByHerFacebookId() throws Exception {
        AppHost.startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // onFacebookUser is called directly with a Graph user that has only an id, namely the
        // portal's FACEBOOK_ID.
        login.onFacebookUser(GraphObject.Factory.create(new JSONObject().put("id", PortalServer.FACEBOOK_ID), GraphUser.class));
        // The login counts as done once the activity finishes.
        AppHost.waitUntil(login::isFinishing);
        String first = sid();

        sevenMinutesPass();
        // After the renewal the portal maps the new session to key "502", so the renewal logged in
        // by the Facebook id.
        AppHost.waitUntil(() -> !first.equals(sid()) && "502".equals(AppHost.PORTAL.getSessions().get(sid())));
    }

    @Test
    public void crashIsHandedOnAndTheNextStartReportsTheSession() {
        AppHost.startApp();
        // The session id at the time of the crash, which the portal must receive as reported.
        String crashed = sid();
        IllegalStateException crash = new IllegalStateException("test crash");

        // The default handler is the app's own at this point, so its handing on is what reaches
        // HANDED_ON.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The exact exception object must have reached the recorder, not a wrapped copy.
        assertSame(crash, HANDED_ON.get(HANDED_ON.size() - 1));
        AppHost.waitUntil(() -> AppHost.PORTAL.getReportedSessionIds().contains(crashed));

        AppHost.startApp();
        // The second start reports its own new session, which differs from the crashed one.
        AppHost.waitUntil(() -> AppHost.PORTAL.getReportedSessionIds().contains(sid()));
        assertNotEquals(crashed, sid());
        // reported once: the start after this one has nothing to report
        assertFalse(Config.getConfig().getBoolean("pref_did_crash", true));
    }

    @Test
    public void screensReachAnalytics() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_movies_now);

        // Keeps only hits whose "&t" hit type is "appview" and takes their "&cd" screen name, in
        // the order sent.
        List<String> screens = Dratatia.getGaTracker().getHits().stream().filter(hit -> "appview".equals(hit.get("&t")))
                .map(hit -> hit.get("&cd")).collect(Collectors.toList());
        // Home must be the first screen sent and the program the last, after the menu step.
        assertEquals("Home", screens.get(0));
        assertEquals("Program", screens.get(screens.size() - 1));
    }

    @Test
    public void demoDataStartsWithThePortalsDataUnreachable() throws Exception {
        AppHost.prepare();
        // the portal keeps only the meta data, which the app always asks the portal for
        Path data = Files.createTempDirectory("portal-meta");
        // The path is relative to the working directory, so the test must run from the module
        // folder.
        Files.copy(Paths.get("src/main/assets/demo/meta.json"), data.resolve("meta.json"));
        String portalData = setPortalData(data.toString());
        // A static flag, reset in the finally block so later tests run without demo data.
        Config.USE_DEMODATA = true;
        try {
            MainActivity activity = launch();
            assertEquals("ROCKET CATS", teaserTitle(activity));
            chooseInMenu(activity, R.string.menu_cinemas_all);
            // The cinema names must all come from the app's demo data, because the portal's folder
            // holds nothing but meta.json.
            assertEquals(List.of("DRATATIA CITY", "DRATATIA COAST", "DRATATIA MALL"),
                    texts(activity.findViewById(R.id.cinema_list), R.id.text_cinema_name));
        } finally {
            Config.USE_DEMODATA = false;
            setPortalData(portalData);
        }
    }
}
