/*
 * Robolectric tests of the event screens, reached through the home screen's events tile or through
 * the navigation menu. Every test starts fresh through AppHost. selectCinema picks a spinner entry
 * by its Cinema's name and lets the looper run once, so the selection listener fires. shownEvents
 * reads titles from the laid-out rows only, and openEvent adds the list's header count to a
 * title's index, because header rows come before the events. ticketIcon returns 0 until the
 * detail's first program shows, which lets waitUntil poll it for an expected drawable.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.text;
import static at.dratatia.android.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.adapter.MovieEventDetailAdapter;
import at.dratatia.android.fragment.EventDetailFragment;
import at.dratatia.android.fragment.EventFragment;
import at.dratatia.android.fragment.WebTicketingFragment;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.menu.INavigationDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import itpm.dratatia.me.kino.R;

/**
 * Events: the list with its cinema filter, an event's movies and programs per cinema with
 * seat status, ticketing from a program, the abo purchase and the watchlist switch. On a phone
 * screen the list is never a grid. The stand-in's data: Opera Night (2001, movie
 * 1005 the day after tomorrow at City 101, program 5028 "orange", and at Coast 103, program 5083
 * "green") and the abo event Ballet Season (2002, abo ids ABO-BAL-1/2 at the Vista cinema Mall 102).
 */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private static MainActivity openEvents(MainActivity activity) {
        // The home screen's events tile opens EventFragment without going through the menu.
        activity.findViewById(R.id.home_events).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof EventFragment);
        return activity;
    }

    private static void selectCinema(Spinner spinner, String name) {
        // Entries are compared by the Cinema item's name, not by the label they show. If no entry
        // matches, the test fails instead of going on with the old cinema.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(((Cinema) spinner.getItemAtPosition(i)).getName())) {
                spinner.setSelection(i);
                AppHost.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no cinema " + name);
    }

    /** The event titles that the list shows, in their order. */
    private static List<String> shownEvents(MainActivity activity) {
        // Header rows have no event title view, so they are left out here, and the titles keep
        // their list order.
        ListView list = activity.findViewById(R.id.event_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.textEventTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static void openEvent(MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.event_list);
        // Headers come before the events in the list's positions. With one header row and OPERA
        // NIGHT the first title, for example, the tap goes to position 1.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + shownEvents(activity).indexOf(title));
        AppHost.waitUntil(() -> shown(activity) instanceof EventDetailFragment);
    }

    /** The ticket icon of the first program of the detail's first movie, once the list shows it. */
    private static int ticketIcon(MainActivity activity) {
        ((ListView) activity.findViewById(R.id.listEventDetail_Movies)).setSelection(1);
        // Selecting position 1 scrolls the first movie row after the header into place. Its
        // program grid exists only once that row is laid out.
        AppHost.waitUntil(() -> activity.findViewById(R.id.gridViewEventDetailList_Program) != null);
        GridView programs = activity.findViewById(R.id.gridViewEventDetailList_Program);
        // An empty grid or a missing drawable gives 0, which never equals a drawable id, so the
        // caller keeps waiting.
        if (programs.getChildCount() == 0) {
            return 0;
        }
        Drawable icon = ((ImageView) programs.getChildAt(0).findViewById(R.id.imageMovieProgramIcon)).getDrawable();
        // The shadow gives the resource id the drawable was created from, which the tests compare
        // with the seat-status icons.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void eventsFromTheMenuListEveryEventAndOneOpensItsDetail() {
        MainActivity activity = AppHost.startApp();
        ListView menu = activity.findViewById(android.R.id.list);
        // Unlike AppHost.chooseInMenu, this loop taps every entry whose label matches and then
        // waits once for the events list.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((INavigationDrawerItem) menu.getAdapter().getItem(i)).getLabel().equals(activity.getString(R.string.menu_events_current))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        AppHost.waitUntil(() -> shown(activity) instanceof EventFragment);

        // The menu opens the list under the title EVENTS, and the list shows both events in order.
        assertEquals("EVENTS", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("OPERA NIGHT", "BALLET SEASON"), shownEvents(activity));
        openEvent(activity, "OPERA NIGHT");
        // The detail shows the event's name in its own spelling, while the list shows it in
        // capitals.
        assertEquals("Opera Night", text(activity, R.id.textEventDetail_Name));
        assertEquals("Summer Opera Live", text(activity, R.id.textEventDetail_SingleMovieTitle));
    }

    @Test
    public void aTapOnTheCinemaFilterRowOpensNoEvent() {
        MainActivity activity = openEvents(AppHost.startApp());
        // Position 0 is the cinema filter header row. Tapping it must leave the list in place and
        // open no detail.
        shadowOf((ListView) activity.findViewById(R.id.event_list)).performItemClick(0);
        AppHost.waitUntil(() -> true);
        assertTrue(shown(activity) instanceof EventFragment);
    }

    @Test
    public void theCinemaFilterNarrowsTheListAndPreselectsTheDetailsCinema() {
        MainActivity activity = openEvents(AppHost.startApp());
        Spinner cinemas = activity.findViewById(R.id.spinner_event_cinema);

        selectCinema(cinemas, "Dratatia Mall");
        // The list is narrowed only after the filter's answer arrives, so the check polls for it
        // instead of asserting at once.
        AppHost.waitUntil(() -> shownEvents(activity).equals(Arrays.asList("BALLET SEASON")));
        selectCinema(cinemas, "Dratatia Coast");
        AppHost.waitUntil(() -> shownEvents(activity).equals(Arrays.asList("OPERA NIGHT")));

        openEvent(activity, "OPERA NIGHT");
        Spinner detailCinemas = activity.findViewById(R.id.spinnerEventDetail_Cinema);
        // The detail starts with the cinema that the list was filtered by.
        assertEquals("Dratatia Coast", ((Cinema) detailCinemas.getSelectedItem()).getName());
    }

    @Test
    public void theDetailShowsTheMoviesProgramsWithSeatStatusPerCinema() {
        MainActivity activity = openEvents(AppHost.startApp());
        openEvent(activity, "OPERA NIGHT");
        Spinner cinemas = activity.findViewById(R.id.spinnerEventDetail_Cinema);

        selectCinema(cinemas, "Dratatia City");
        // At City the program shows the orange ticket and at Coast the green one, each polled
        // until that cinema's answer is in.
        AppHost.waitUntil(() -> ticketIcon(activity) == R.drawable.ic_ticket_orange);
        // The grid's parent is the movie row, where the movie's title in capitals is read.
        View movie = (View) activity.findViewById(R.id.gridViewEventDetailList_Program).getParent();
        assertEquals("SUMMER OPERA LIVE", text(movie, R.id.textEventDetailList_Title));
        assertEquals("19:30", text(activity, R.id.textMovieProgramTime));

        selectCinema(cinemas, "Dratatia Coast");
        AppHost.waitUntil(() -> ticketIcon(activity) == R.drawable.ic_ticket_green);

        // a movie row bound before the list is measured gets its one line of programs, not a negative height
        ListView list = activity.findViewById(R.id.listEventDetail_Movies);
        // The list wraps its adapter in a HeaderViewListAdapter, so the movie adapter is unwrapped
        // before it is called directly.
        MovieEventDetailAdapter movies = (MovieEventDetailAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A fresh ListView has never been measured, so this is a movie row bound before the list
        // has a size.
        GridView early = movies.getView(0, null, new ListView(activity)).findViewById(R.id.gridViewEventDetailList_Program);
        // The grid's height is exactly one program row, taken from the same dimension resource.
        assertEquals((int) activity.getResources().getDimension(R.dimen.movie_list_griditem_with_date_rowHeight), early.getLayoutParams().height);
    }

    @Test
    public void aDetailsMovieListMadeUnderASafeModeThatBarsLevelTwoListsNoMovie() {
        MainActivity activity = openEvents(AppHost.startApp());
        openEvent(activity, "OPERA NIGHT");
        // as when the detail shows again after the safe mode came: the list is made with it
        assertEquals(1, new MovieEventDetailAdapter(activity, EventDetailFragment.class.getName(), null, 2001, 101, true, SafeMode.DISABLED).getCount());
        // Event 2001 at cinema 101 gives one movie row with no safe mode, and none under LEVEL_2.
        assertEquals(0, new MovieEventDetailAdapter(activity, EventDetailFragment.class.getName(), null, 2001, 101, true, SafeMode.LEVEL_2).getCount());
    }

    @Test
    public void aProgramInTheDetailOpensTicketing() {
        MainActivity activity = openEvents(AppHost.startApp());
        selectCinema(activity.findViewById(R.id.spinner_event_cinema), "Dratatia Coast");
        openEvent(activity, "OPERA NIGHT");
        // Coast's answer is in once the green ticket shows, and only then is the program tapped.
        AppHost.waitUntil(() -> ticketIcon(activity) == R.drawable.ic_ticket_green);

        ((GridView) activity.findViewById(R.id.gridViewEventDetailList_Program)).getChildAt(0).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof WebTicketingFragment);

        // Ticketing gets Coast's cinema 103, movie 1005 and its program 5083 there as arguments.
        assertEquals(103, shown(activity).getArguments().getLong("centerID"));
        assertEquals(1005, shown(activity).getArguments().getLong("mainID"));
        assertEquals(5083, shown(activity).getArguments().getLong("prgID"));
    }

    @Test
    public void anAboButtonOpensTheVistaAboPurchaseWithCenterThenAbo() {
        MainActivity activity = openEvents(AppHost.startApp());
        selectCinema(activity.findViewById(R.id.spinner_event_cinema), "Dratatia Mall");
        openEvent(activity, "BALLET SEASON");
        ViewGroup buttons = activity.findViewById(R.id.container_event_detail_abo_buttons);
        // The abo buttons are added once Mall's answer is in, one for each abo id, so the check
        // waits for both and for the container to show.
        AppHost.waitUntil(() -> buttons.getChildCount() == 2 && buttons.isShown());

        assertEquals("Buy subscription 2", ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof WebTicketingFragment);
        // The web view is the last child of the page, added when the ticketing page is built, so
        // the check waits for it before reading its address.
        ViewGroup page = (ViewGroup) ((ViewGroup) shown(activity).getView()).getChildAt(0);
        AppHost.waitUntil(() -> page.getChildAt(page.getChildCount() - 1) instanceof WebView);
        String url = shadowOf((WebView) page.getChildAt(page.getChildCount() - 1)).getLastLoadedUrl();

        assertTrue(url, url.startsWith(AppHost.PORTAL.getBaseUrl() + "/mobile/tickets/"));
        // The address starts with the portal's ticket path and ends with the centre 102, then the
        // abo id ABO-BAL-2 of the second button.
        assertTrue(url, url.endsWith("#/center/102/abo/ABO-BAL-2/select"));
    }

    @Test
    public void onlyAnAboEventOffersAboButtonsAndOnlyForItsCinema() {
        MainActivity activity = openEvents(AppHost.startApp());
        openEvent(activity, "OPERA NIGHT");
        selectCinema(activity.findViewById(R.id.spinnerEventDetail_Cinema), "Dratatia City");
        // A non-abo event at City adds no buttons, and the cinema filter stays visible.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container_event_detail_abo_buttons)).getChildCount());
        // nor when the safe mode, which blocks no ticketing, answers after the cinema was chosen
        ((EventDetailFragment) shown(activity)).onDataReceived(SafeMode.DISABLED, false);
        assertFalse(activity.findViewById(R.id.container_event_detail_abo).isShown());
        assertTrue(activity.findViewById(R.id.container_filter_cinema).isShown());

        activity.onBackPressed();
        AppHost.waitUntil(() -> shown(activity) instanceof EventFragment);
        openEvent(activity, "BALLET SEASON");
        Spinner cinemas = activity.findViewById(R.id.spinnerEventDetail_Cinema);
        ViewGroup buttons = activity.findViewById(R.id.container_event_detail_abo_buttons);
        View abo = activity.findViewById(R.id.container_event_detail_abo);
        // "All" names no cinema of the abo, so there is nothing to buy yet
        assertEquals(0, buttons.getChildCount());
        // For an abo event the cinema filter container is hidden.
        assertFalse(activity.findViewById(R.id.container_filter_cinema).isShown());
        selectCinema(cinemas, "Dratatia Mall");
        AppHost.waitUntil(() -> abo.isShown());
        // Choosing the empty-text entry, All, hides the abo section again.
        selectCinema(cinemas, activity.getString(R.string.spinner_empty_text));
        AppHost.waitUntil(() -> !abo.isShown());
        selectCinema(cinemas, "Dratatia Mall");
        AppHost.waitUntil(() -> abo.isShown());
        // Going back to Mall shows exactly two buttons, so buttons from the earlier Mall choice
        // are not kept beside the new ones.
        assertEquals(2, buttons.getChildCount());
    }

    @Test
    public void theWatchlistSwitchAddsAndRemovesTheEventForTheMember() {
        MainActivity activity = openEvents(AppHost.startLoggedIn());
        // Logged in, the list preselects the member's cinema, City.
        assertEquals("Dratatia City", ((Cinema) ((Spinner) activity.findViewById(R.id.spinner_event_cinema)).getSelectedItem()).getName());
        openEvent(activity, "OPERA NIGHT");
        // This is the portal's live set for member 501, so the waits below see it change as the
        // app's requests arrive.
        Set<Long> watchlist = AppHost.PORTAL.getUsers().get("501").eventWatchlist;
        assertTrue(activity.findViewById(R.id.toggleEventDetail_Mark).isShown());
        assertFalse(((CompoundButton) activity.findViewById(R.id.toggleEventDetail_Mark)).isChecked());

        activity.findViewById(R.id.toggleEventDetail_Mark).performClick();
        // Marking sends the event's id 2001 to the portal, and the check waits until the portal
        // holds it.
        AppHost.waitUntil(() -> watchlist.contains(2001L));
        activity.onBackPressed();
        AppHost.waitUntil(() -> shown(activity) instanceof EventFragment);
        openEvent(activity, "OPERA NIGHT");
        CompoundButton mark = activity.findViewById(R.id.toggleEventDetail_Mark);
        // Opening the detail again shows the switch checked from the watchlist, and a second tap
        // removes the event, leaving the set empty.
        assertTrue(mark.isChecked());
        mark.performClick();
        AppHost.waitUntil(() -> watchlist.isEmpty());
    }
}
