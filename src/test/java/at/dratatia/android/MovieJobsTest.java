/*
 * Drives the app's movie screens in Robolectric through the AppHost helpers: the filterable
 * program list with its seat-status ticket icons and filter spinners, the top and coming-soon
 * lists, the movie detail with trailer, rating, watchlist and FSK, and the quick-ticket form. The
 * private helpers read screens the way a user sees them. They build list and grid cells fresh from
 * the adapters and match them by the text shown. Helpers that open a screen wait for its fragment,
 * so the next helper can read it at once. Expected ticketing addresses are rebuilt from Config and
 * the DataStore session id, and portal data is seeded and read through AppHost.PORTAL.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.offered;
import static at.dratatia.android.AppHost.select;
import static at.dratatia.android.AppHost.selected;
import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.text;
import static at.dratatia.android.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.adapter.GridAdapter;
import at.dratatia.android.fragment.MovieDetailFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.fragment.MovieFragment;
import at.dratatia.android.fragment.QuickTicketFragment;
import at.dratatia.android.fragment.WebTicketingFragment;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.menu.INavigationDrawerItem;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import itpm.dratatia.me.kino.R;

@RunWith(RobolectricTestRunner.class)
public class MovieJobsTest {

    /**
     * ISO date of tomorrow (LocalDate.toString gives yyyy-MM-dd), taken once when the class loads;
     * it is the date part of the classic ticket addresses the tests expect.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /**
     * Builds the label with the app's own CommonUtils.getDateStringForUI, so it matches a date
     * spinner's text exactly and can be handed to select.
     */
    private static String dayAfterTomorrowLabel() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        return CommonUtils.getDateStringForUI(day);
    }

    /**
     * Starts the app and opens the program list from Home's movies tile; it returns only once a
     * MovieFilterableFragment is shown, so callers can read its views at once.
     */
    private static MainActivity openMoviesNow() {
        MainActivity activity = AppHost.startApp();
        activity.findViewById(R.id.home_movies).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieFilterableFragment);
        return activity;
    }

    /** A movie row of the program list as it shows. */
    private static View programRow(MainActivity activity, int group) {
        // Passing null as the convert view makes the adapter build a fresh row on each call, so
        // the row reflects the adapter's current data whether or not it is on screen.
        ExpandableListView list = activity.findViewById(R.id.moviefilterable_list);
        return list.getExpandableListAdapter().getGroupView(group, true, null, list);
    }

    private static List<String> programTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // The group count is read again on each pass from the live adapter, so the titles are
        // those of the program as filtered when the call is made.
        for (int g = 0; g < ((ExpandableListView) activity.findViewById(R.id.moviefilterable_list)).getExpandableListAdapter().getGroupCount(); g++) {
            titles.add(text(programRow(activity, g), R.id.textMovieTitle));
        }
        return titles;
    }

    /** The cell of a showing in its movie's expanded row, as the list shows it; null if there is none. */
    private static View showing(MainActivity activity, String title, String time) {
        ExpandableListView list = activity.findViewById(R.id.moviefilterable_list);
        // The group index is the title's position in programTitles, so the title must match the
        // shown text exactly, upper case included.
        int group = programTitles(activity).indexOf(title);
        if (group < 0) {
            return null;
        }
        // Child 0 of a movie row holds the grid of its showings; each cell is built fresh, again
        // with no convert view, and matched on its time text, such as 20:15.
        GridView grid = list.getExpandableListAdapter().getChildView(group, 0, true, null, list).findViewById(R.id.gridViewProgram);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (text(cell, R.id.textMovieProgramTime).equals(time)) {
                return cell;
            }
        }
        return null;
    }

    /** The ticket icon of a showing: ic_ticket_green, _orange or _red; null before its seat status came. */
    private static String ticketIcon(MainActivity activity, String title, String time) {
        View cell = showing(activity, title, time);
        // A missing cell and a cell whose icon has no drawable both give null, which the callers'
        // wait conditions read as not there yet.
        Drawable icon = cell == null ? null : ((ImageView) cell.findViewById(R.id.imageMovieProgramIcon)).getDrawable();
        // Robolectric's shadow keeps the resource id that the drawable was made from, and its
        // entry name is the bare resource name, so callers can compare against ic_ticket_green and
        // the like.
        return icon == null ? null : cell.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId());
    }

    /** Waits until ticketing shows and returns the address that its web view loaded. */
    private static String ticketAddress(MainActivity activity) {
        // The && chain short-circuits: a web view is looked up only once ticketing shows, and its
        // shadow is asked only when that view exists; the last check waits for the load call
        // itself.
        AppHost.waitUntil(() -> shown(activity) instanceof WebTicketingFragment && webView(shown(activity).getView()) != null
                && shadowOf(webView(shown(activity).getView())).getLastLoadedUrl() != null);
        return shadowOf(webView(shown(activity).getView())).getLastLoadedUrl();
    }

    private static String classicTicketAddress(long center, long movie, String date, long program) {
        // Rebuilds the classic ticketing address; the session id is read at call time, so it must
        // still be the one the app used. Example: (101, 1003, TOMORROW, 5011) gives
        // URL_TICKET?SID=<session>&center=101&movie=1003&date=<tomorrow>&prgid=5011&forceapp=1.
        return Config.URL_TICKET + "?SID=" + DataStore.getInstance().getSessionId() + "&center=" + center + "&movie=" + movie
                + "&date=" + date + "&prgid=" + program + "&forceapp=1";
    }

    /** The titles that a movie list (top movies, coming soon) shows. */
    private static List<String> listedMovies(MainActivity activity) {
        // Reads the shown fragment's movie_list, building each row fresh from the adapter and
        // taking its title text in list order.
        ListView list = shown(activity).getView().findViewById(R.id.movie_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.textMovieTitle));
        }
        return titles;
    }

    private static View tapListedMovie(MainActivity activity, String title) {
        // Taps the position that the title has in listedMovies, then waits for the detail fragment
        // and returns its root view.
        shadowOf((ListView) shown(activity).getView().findViewById(R.id.movie_list)).performItemClick(listedMovies(activity).indexOf(title));
        AppHost.waitUntil(() -> shown(activity) instanceof MovieDetailFragment);
        return shown(activity).getView();
    }

    /** Opens Top movies from Home, then the detail of a movie in it. */
    private static View openDetail(MainActivity activity, String title) {
        // Uses Home's top-movies tile, so the activity must still show Home when this is called.
        activity.findViewById(R.id.home_top_movies).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieFragment);
        return tapListedMovie(activity, title);
    }

    private static void openQuickTicket(MainActivity activity, String title) {
        // The detail's ticket button leads to quick ticket; the wait lets the caller read the
        // form's spinners at once.
        openDetail(activity, title).findViewById(R.id.buttonMDTicket).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof QuickTicketFragment);
    }

    @Test
    public void dateLabelsFollowTheDayWhenTheAppRunsPastMidnight() throws Exception {
        // the app ran past midnight: the day that CommonUtils took when it was loaded is yesterday
        Field loadDay = CommonUtils.class.getDeclaredField("today");
        // setAccessible reaches the private static field, and Field.get returns the shared
        // Calendar itself, so add moves the app's own load-time day back by one without replacing
        // the object.
        loadDay.setAccessible(true);
        ((Calendar) loadDay.get(null)).add(Calendar.DATE, -1);

        MainActivity activity = openMoviesNow();
        // Entry 0 of the date spinner is not checked here; entries 1 and 2 must still read today
        // and tomorrow, worked out from the current day, although the stored day now lies one day
        // back.
        List<String> days = offered(activity.findViewById(R.id.spinner_date));
        assertTrue(days.toString(), days.get(1).startsWith(activity.getString(R.string.today) + ", "));
        assertTrue(days.toString(), days.get(2).startsWith(activity.getString(R.string.tommorow) + ", "));
    }

    @Test
    public void moviesNowShowsSeatStatusAndAShowingOpensTicketing() {
        MainActivity activity = openMoviesNow();
        Spinner cinema = activity.findViewById(R.id.spinner_cinema);
        TextView alert = activity.findViewById(R.id.text_info);
        // Waits for the program's alert text to arrive before the preselected cinema is checked.
        AppHost.waitUntil(() -> alert.getText().toString().startsWith("Tuesday is cinema day"));
        assertEquals("DRATATIA CITY", selected(cinema));
        // the seat status of today came before the next is asked for (a pending status request takes in the next)
        AppHost.waitUntil(() -> ticketIcon(activity, "THE LONG HARBOUR", "17:30") != null);

        // Switches to tomorrow; the condition given to select is that the 18:45 showing has an
        // icon, so the three icon checks below read seat statuses that have already arrived.
        select(activity.findViewById(R.id.spinner_date), activity.getString(R.string.tommorow),
                () -> ticketIcon(activity, "FAMILY MATTERS AGAIN", "18:45") != null);
        // Each seat state maps to its own icon; the red 23:15 showing is the one the click check
        // below treats as sold out.
        assertEquals("ic_ticket_orange", ticketIcon(activity, "FAMILY MATTERS AGAIN", "18:45"));
        assertEquals("ic_ticket_green", ticketIcon(activity, "NIGHT RUNNER", "20:15"));
        assertEquals("ic_ticket_red", ticketIcon(activity, "NIGHT RUNNER", "23:15"));

        // a showing with no seat status yet, drawn into a recycled cell that showed a green ticket, shows no ticket
        ExpandableListView list = activity.findViewById(R.id.moviefilterable_list);
        // Collects tomorrow's NIGHT RUNNER showings in grid order, to feed a GridAdapter of its
        // own.
        GridView grid = list.getExpandableListAdapter().getChildView(programTitles(activity).indexOf("NIGHT RUNNER"), 0, true, null, list).findViewById(R.id.gridViewProgram);
        List<Program> programs = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            programs.add((Program) grid.getAdapter().getItem(i));
        }
        // A new GridAdapter with an empty ProgramStatusResult has no status for any showing;
        // giving it the green 20:15 cell as convert view checks that getView clears the old icon
        // instead of keeping it.
        View recycled = new GridAdapter(activity, programs, new ProgramStatusResult(), false, null).getView(0, showing(activity, "NIGHT RUNNER", "20:15"), grid);
        assertNull(((ImageView) recycled.findViewById(R.id.imageMovieProgramIcon)).getDrawable());

        // a sold-out showing only blinks; a free one opens ticketing
        showing(activity, "NIGHT RUNNER", "23:15").performClick();
        // The waitUntil condition holds at once; the check after it expects the program list still
        // to be shown after the tap on the red 23:15 showing.
        AppHost.waitUntil(() -> true);
        assertTrue(shown(activity) instanceof MovieFilterableFragment);
        showing(activity, "NIGHT RUNNER", "20:15").performClick();
        // The free 20:15 showing gives the classic address with center 101, movie 1003, tomorrow's
        // date and program 5011.
        assertEquals(classicTicketAddress(101, 1003, TOMORROW, 5011), ticketAddress(activity));
    }

    @Test
    public void filtersNarrowTheProgramAndTheValuesOffered() {
        MainActivity activity = openMoviesNow();
        TextView alert = activity.findViewById(R.id.text_info);
        Spinner technology = activity.findViewById(R.id.spinner_technology);
        // The alert becoming visible marks the first program load; the technology spinner then
        // offers all three values, and the subline ends in age 16.
        AppHost.waitUntil(() -> alert.getVisibility() == View.VISIBLE);
        assertEquals(List.of("All", "2D", "3D"), offered(technology));
        assertEquals("Action | 124 min | 16", text(programRow(activity, programTitles(activity).indexOf("NIGHT RUNNER")), R.id.textSubline1));

        // the coast cinema: the FSK of its state, and its empty program alert hides the alert line
        select(activity.findViewById(R.id.spinner_cinema), "DRATATIA COAST", () -> alert.getVisibility() == View.GONE
                && text(programRow(activity, programTitles(activity).indexOf("NIGHT RUNNER")), R.id.textSubline1).endsWith("| 12"));

        // Filters add up: the coast cinema stays chosen, and OV then drops ROCKET CATS, leaving
        // two titles in list order.
        select(activity.findViewById(R.id.spinner_type), "OV", () -> !programTitles(activity).contains("ROCKET CATS"));
        assertEquals(List.of("NIGHT RUNNER", "THE LONG HARBOUR"), programTitles(activity));

        // the original versions of that day are all 2D: 3D is no longer offered
        select(activity.findViewById(R.id.spinner_date), dayAfterTomorrowLabel(), () -> programTitles(activity).contains("SUMMER OPERA LIVE"));
        // The date changes last, while coast and OV still apply, so the list gains SUMMER OPERA
        // LIVE and the technology spinner loses 3D.
        assertEquals(List.of("NIGHT RUNNER", "SUMMER OPERA LIVE", "THE LONG HARBOUR"), programTitles(activity));
        assertEquals(List.of("All", "2D"), offered(technology));
    }

    @Test
    public void topMoviesAndComingSoonListInTheirOrderAndOpenTheDetail() {
        MainActivity activity = AppHost.startApp();
        activity.findViewById(R.id.home_top_movies).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieFragment);
        // Top movies keep the list's own order, not alphabetical order: THE LONG HARBOUR comes
        // before ROCKET CATS.
        assertEquals(List.of("THE LONG HARBOUR", "ROCKET CATS", "NIGHT RUNNER", "SUMMER OPERA LIVE"), listedMovies(activity));

        ListView menu = activity.findViewById(android.R.id.list);
        // Finds the drawer entry by its label rather than its position; the loop has no break, so
        // every entry with that label is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((INavigationDrawerItem) menu.getAdapter().getItem(i)).getLabel().equals(activity.getString(R.string.menu_movies_soon))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        AppHost.waitUntil(() -> listedMovies(activity).contains("FAR HORIZON"));
        // Coming soon lists just its two movies, and tapping one opens a detail with the matching
        // title.
        assertEquals(List.of("FAMILY MATTERS AGAIN", "FAR HORIZON"), listedMovies(activity));
        assertEquals("FAR HORIZON", text(tapListedMovie(activity, "FAR HORIZON"), R.id.textMovieDetail_MovieTitle));
    }

    @Test
    public void movieDetailShowsTheMovieAndAMemberRatesIt() {
        MainActivity activity = AppHost.startLoggedIn();
        // Logged in, so the age field shows; for a guest it stays hidden, as
        // fskFollowsTheStateOfTheMembersCinema checks.
        View detail = openDetail(activity, "NIGHT RUNNER");
        assertEquals("NIGHT RUNNER", text(detail, R.id.textMovieDetail_MovieTitle));
        assertEquals("124 min", text(detail, R.id.textMDDuration));
        assertEquals("16", text(detail, R.id.textMDAge));

        detail.findViewById(R.id.buttonMDTrailer).performClick();
        // The trailer button starts TrailerActivity; the intent carries a URI under the portal's
        // base URL with movie id 1003 in its path, and the title in mixed case.
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        assertTrue(trailer.getStringExtra("TRAILERURI").startsWith(AppHost.PORTAL.getBaseUrl() + "/trailer/1003_"));
        assertEquals("Night Runner", trailer.getStringExtra("TRAILERNAME"));

        // The rating container shows only after a wait; rating 4 is then submitted, and the
        // portal's reviews map, keyed by movie id and then by user id "501", must hold 4.
        AppHost.waitUntil(() -> detail.findViewById(R.id.movieMDUserRatingContainer).getVisibility() == View.VISIBLE);
        ((RatingBar) detail.findViewById(R.id.ratingBarMovieDetail_Rater)).setRating(4);
        detail.findViewById(R.id.buttonMovieDetail_SubmitRating).performClick();
        AppHost.waitUntil(() -> AppHost.PORTAL.getReviews().containsKey(1003L));
        assertEquals(Integer.valueOf(4), AppHost.PORTAL.getReviews().get(1003L).get("501"));
        assertEquals(activity.getString(R.string.moviedetail_rated), text(detail, R.id.textMovieDetail_Rating_Text));
    }

    @Test
    public void watchlistAddThenRemoveAndAnEarlierRatingShowsOnReopening() {
        MainActivity activity = AppHost.startLoggedIn();
        // User 501's watchlist set on the portal side, read again by the wait conditions below.
        Set<Long> watchlist = AppHost.PORTAL.getUsers().get("501").movieWatchlist;
        // Seeds an earlier rating of 3 by user 501 for movie 1002 before the detail opens, wrapped
        // in a HashMap because Map.of gives an unmodifiable map; the detail must then show the
        // rating text and hide the rater and the submit button.
        AppHost.PORTAL.getReviews().put(1002L, new HashMap<>(Map.of("501", 3)));
        View detail = openDetail(activity, "ROCKET CATS");
        AppHost.waitUntil(() -> detail.findViewById(R.id.textMovieDetail_Rating_Text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.ratingBarMovieDetail_Rater).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.buttonMovieDetail_SubmitRating).getVisibility());

        detail.findViewById(R.id.toggleMovieDetail_mark).performClick();
        // Both sides are checked: the portal's set gains 1002, and the app's user holds exactly
        // one watchlist entry.
        AppHost.waitUntil(() -> watchlist.contains(1002L) && UserManager.getInstance().getUser().getMovieWatchlist().size() == 1);

        activity.onBackPressed();
        // Back returns to the top list, and the reopened detail must show the toggle checked from
        // the stored watchlist; a second click takes 1002 out again.
        CompoundButton mark = tapListedMovie(activity, "ROCKET CATS").findViewById(R.id.toggleMovieDetail_mark);
        assertTrue(mark.isChecked());
        mark.performClick();
        AppHost.waitUntil(() -> !watchlist.contains(1002L));
    }

    @Test
    public void fskFollowsTheStateOfTheMembersCinema() {
        // a guest gets the FSK of each state in a dialog
        MainActivity activity = AppHost.startApp();
        View detail = openDetail(activity, "NIGHT RUNNER");
        // For a guest the age field is hidden; instead, the help icon opens a dialog with the age
        // for each state.
        assertEquals(View.GONE, detail.findViewById(R.id.textMDAge).getVisibility());
        detail.findViewById(R.id.imageHelp).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String states = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(states, states.contains("Central: 16") && states.contains("Coast: 12"));
        // the screen is made anew with the dialog open, as on a rotation: the dialog shows again
        Bundle saved = new Bundle();
        // Saves the activity's state and sets up a new MainActivity from that bundle, as a
        // recreation would; the newest dialog must then carry the same text.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertEquals(states, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a member whose cinema is on the coast
        MainActivity member = AppHost.startApp();
        // User 501's centers are set to [103] before logIn, so the login brings that cinema along
        // and the detail shows age 12.
        AppHost.PORTAL.getUsers().get("501").centers = new ArrayList<>(List.of(103L));
        AppHost.logIn();
        assertEquals("12", text(openDetail(member, "NIGHT RUNNER"), R.id.textMDAge));
    }

    @Test
    public void quickTicketFromTheDetailOpensTicketingForTheChosenShowing() {
        MainActivity activity = AppHost.startLoggedIn();
        openQuickTicket(activity, "NIGHT RUNNER");
        Spinner movie = activity.findViewById(R.id.spinnerQTMovie);
        View submit = activity.findViewById(R.id.buttonQTSubmit);
        // Coming from the NIGHT RUNNER detail preselects Night Runner (the spinners use mixed
        // case) and the city cinema.
        AppHost.waitUntil(() -> "Night Runner".equals(selected(movie)));
        assertEquals("DRATATIA CITY", selected(activity.findViewById(R.id.spinnerQTCinema)));

        // Switches to tomorrow and waits until the movie spinner has been refilled for that date.
        select(activity.findViewById(R.id.spinnerQTDate), activity.getString(R.string.tommorow), () -> offered(movie).contains("Family Matters Again"));
        // it plays at 08:15 too, which is not 20:15
        select(activity.findViewById(R.id.spinnerQTTime), "20:15", submit::isEnabled);
        submit.performClick();
        // Quick ticket must lead to the same classic address as tapping 20:15 in the program list.
        assertEquals(classicTicketAddress(101, 1003, TOMORROW, 5011), ticketAddress(activity));
    }

    @Test
    public void afterAResetAtTheFirstDateAMovieLetsTheMemberPickItsTime() {
        MainActivity activity = AppHost.startLoggedIn();
        openQuickTicket(activity, "NIGHT RUNNER");
        Spinner movie = activity.findViewById(R.id.spinnerQTMovie);
        Spinner time = activity.findViewById(R.id.spinnerQTTime);
        AppHost.waitUntil(() -> "Night Runner".equals(selected(movie)));
        // The date spinner starts at position 1, not 0; Reset then brings the movie spinner back
        // to position 0, and choosing the entry at position 1 must enable the time spinner.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerQTDate)).getSelectedItemPosition());

        activity.findViewById(R.id.buttonQTReset).performClick();
        AppHost.waitUntil(() -> movie.getSelectedItemPosition() == 0);
        select(movie, offered(movie).get(1), time::isEnabled);
    }

    @Test
    public void quickTicketOffersOnlyValuesWithShowingsAndAVistaCinemaGetsTheVistaAddress() {
        // As a guest; the date is set first, so that the movie spinner offers the opera.
        MainActivity activity = AppHost.startApp();
        openQuickTicket(activity, "NIGHT RUNNER");
        Spinner movie = activity.findViewById(R.id.spinnerQTMovie);
        Spinner time = activity.findViewById(R.id.spinnerQTTime);
        Spinner cinema = activity.findViewById(R.id.spinnerQTCinema);
        View submit = activity.findViewById(R.id.buttonQTSubmit);

        select(activity.findViewById(R.id.spinnerQTDate), dayAfterTomorrowLabel(), () -> offered(movie).contains("Summer Opera Live"));
        // the opera shows in no Vista cinema
        select(movie, "Summer Opera Live", () -> true);
        // With the opera chosen, the cinema spinner offers the empty entry (its string in upper
        // case) and only the two cinemas that show the opera.
        assertEquals(List.of(activity.getString(R.string.spinner_empty_text).toUpperCase(), "DRATATIA CITY", "DRATATIA COAST"), offered(cinema));
        select(movie, "All", () -> offered(cinema).contains("DRATATIA MALL"));
        // Each choice narrows the others: DRATATIA MALL drops the opera from the movies, Night
        // Runner limits the times to 20:15 and 23:15, and the movie list ends as All and Night
        // Runner.
        select(cinema, "DRATATIA MALL", () -> !offered(movie).contains("Summer Opera Live"));
        select(movie, "Night Runner", () -> offered(time).equals(List.of("All", "20:15", "23:15")));
        select(time, "20:15", submit::isEnabled);
        assertEquals(List.of("All", "Night Runner"), offered(movie));

        submit.performClick();
        // A Vista cinema gets Config.URL_TICKET_VISTA formatted with the session id, then 102,
        // 1003, the date two days ahead and 5046, in the order classicTicketAddress takes center,
        // movie, date and program.
        assertEquals(String.format(Config.URL_TICKET_VISTA, DataStore.getInstance().getSessionId(), "102", "1003",
                LocalDate.now().plusDays(2), "5046"), ticketAddress(activity));
    }
}
