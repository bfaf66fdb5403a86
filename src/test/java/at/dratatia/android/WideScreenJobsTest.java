/*
 * Runs the app on a landscape configuration with a smallest width of 768dp, so MainActivity uses
 * its sw600dp layouts, and opens the movie, event and trailer screens from the drawer menu. The
 * tests check which lists, grids and headers show, the texts in the rows, and that a tapped item
 * opens its detail fragment. Helpers look up views inside the shown fragment, tap an item by its
 * title, and find a program row by its movie title. Views whose content arrives later are read
 * only after a wait.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.chooseInMenu;
import static at.dratatia.android.AppHost.select;
import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.text;
import static at.dratatia.android.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import at.dratatia.android.fragment.EventDetailFragment;
import at.dratatia.android.fragment.EventFragment;
import at.dratatia.android.fragment.MovieDetailFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.fragment.MovieFragment;
import at.dratatia.android.fragment.TrailerFragment;
import at.dratatia.android.model.Cinema;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import itpm.dratatia.me.kino.R;

/**
 * The wide-screen (sw600dp) presentations of the movie, event and trailer screens, opened from
 * the menu against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw768dp-w1024dp-h768dp-land")
public class WideScreenJobsTest {

    /**
     * Searches only the shown fragment's own view tree, so the same id in another part of the
     * activity is not found.
     */
    private static View view(MainActivity activity, int id) {
        return shown(activity).getView().findViewById(id);
    }

    /** Taps the item with that title and returns the movie detail that opens. */
    private static View tapMovie(MainActivity activity, GridView grid, String title) {
        // The item's position is the title's index in the list that texts returns.
        shadowOf(grid).performItemClick(texts(grid, R.id.textMovieTitle).indexOf(title));
        // Returns the detail fragment's view only once the shown fragment has switched to the
        // detail.
        AppHost.waitUntil(() -> shown(activity) instanceof MovieDetailFragment);
        return shown(activity).getView();
    }

    /** The program list's row of that movie, as it shows. */
    private static View programRow(ExpandableListView list, String title) {
        // Group views are inflated fresh and collapsed, as the list would show them. A missing
        // title fails with the movie's name in the message.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
            if (title.equals(text(row, R.id.textMovieTitle))) {
                return row;
            }
        }
        throw new AssertionError("no movie " + title);
    }

    @Test
    public void topMoviesAndComingSoonShowInGridsAndTheDetailShowsTheShortDescription() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_movies_top);
        assertTrue(shown(activity) instanceof MovieFragment);
        GridView top = (GridView) view(activity, R.id.gridview_top_movie);
        assertTrue(top.isShown());
        // On the top page the grid replaces the list, and the list's buttons are hidden as well.
        assertFalse(view(activity, R.id.movie_list).isShown());
        assertFalse(view(activity, R.id.container_buttons_movie_list).isShown());
        assertEquals(List.of("THE LONG HARBOUR", "ROCKET CATS", "NIGHT RUNNER", "SUMMER OPERA LIVE"), texts(top, R.id.textMovieTitle));

        View detail = tapMovie(activity, top, "NIGHT RUNNER");
        assertEquals("NIGHT RUNNER", text(detail, R.id.textMovieDetail_MovieTitle));
        // The detail shows the movie's short description, and the rating's title stays hidden.
        assertEquals("A courier has one night to cross the city.", text(detail, R.id.textMDDescShort));
        assertFalse(detail.findViewById(R.id.textMovieDetail_Rating_Title).isShown());

        chooseInMenu(activity, R.string.menu_movies_soon);
        ListView list = (ListView) view(activity, R.id.movie_list);
        // The coming-soon list fills later, so the test waits for one of its titles before reading
        // rows.
        AppHost.waitUntil(() -> texts(list, R.id.textMovieTitle).contains("FAR HORIZON"));
        assertTrue(view(activity, R.id.container_buttons_movie_list).isShown());
        assertTrue(list.isShown());
        // The rows carry each movie's content and actors, in the list's order.
        assertEquals(List.of("The family holiday goes wrong again.", "A crew leaves for the edge of the map."), texts(list, R.id.text_movielist_content));
        assertEquals(List.of("Bo Grant, Ivy Hale", "Cal Reed, Dora Fin"), texts(list, R.id.text_movielist_actors));

        // The poster button switches the coming-soon page from the list to the grid, and the
        // detail button switches back.
        view(activity, R.id.button_container_movie_next_poster).performClick();
        GridView posters = (GridView) view(activity, R.id.gridview_movie_next_list);
        assertTrue(posters.isShown());
        assertFalse(list.isShown());
        assertEquals(List.of("FAMILY MATTERS AGAIN", "FAR HORIZON"), texts(posters, R.id.textMovieTitle));
        view(activity, R.id.button_container_movie_next_detail).performClick();
        assertTrue(list.isShown());
        // Switched to the grid again, so the poster tap goes to a grid that is shown.
        view(activity, R.id.button_container_movie_next_poster).performClick();
        assertEquals("FAR HORIZON", text(tapMovie(activity, posters, "FAR HORIZON"), R.id.textMovieDetail_MovieTitle));
    }

    @Test
    public void moviesNowShowEachMoviesDetailsOrShowtimesInItsRowAndPostersInAGrid() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_movies_now);
        assertTrue(shown(activity) instanceof MovieFilterableFragment);
        ViewGroup header = (ViewGroup) view(activity, R.id.container_list_header);
        // The cinema spinner must be in the list's header.
        assertNotNull(header.findViewById(R.id.spinner_cinema));
        ExpandableListView list = (ExpandableListView) view(activity, R.id.moviefilterable_list);
        // The program list fills later; the rows are read once it has at least one movie.
        AppHost.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);

        // one day: the row shows the movie's showtimes
        select((Spinner) header.findViewById(R.id.spinner_date), activity.getString(R.string.tommorow), () -> true);
        // The row is read afresh on each check, because its showtimes grid becomes visible only
        // once tomorrow's program has been bound.
        AppHost.waitUntil(() -> programRow(list, "NIGHT RUNNER").findViewById(R.id.gridview_movielist).getVisibility() == View.VISIBLE);
        GridView showtimes = programRow(list, "NIGHT RUNNER").findViewById(R.id.gridview_movielist);
        assertTrue(texts(showtimes, R.id.textMovieProgramTime).containsAll(List.of("20:15", "23:15")));
        // bound before its list is measured, a row's grid gets at most a line per showtime, not a negative or huge height
        int line = Math.round(activity.getResources().getDimension(R.dimen.movie_list_griditem_rowHeight)
                + activity.getResources().getDimension(R.dimen.movie_list_griditem_spacing));
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // A new ExpandableListView that was never measured serves as the parent, so the grid's
            // height is set before any list size is known.
            GridView early = list.getExpandableListAdapter().getGroupView(g, false, null, new ExpandableListView(activity)).findViewById(R.id.gridview_movielist);
            int height = early.getLayoutParams().height;
            assertTrue("grid height " + height, height >= line && height <= early.getAdapter().getCount() * line);
        }

        // all days: the row shows the movie's details
        select((Spinner) header.findViewById(R.id.spinner_date), activity.getString(R.string.spinner_empty_text), () -> true);
        View row = programRow(list, "NIGHT RUNNER");
        // With no single day chosen, the row hides its grid and shows the movie's content and
        // actors in its place.
        assertEquals(View.GONE, row.findViewById(R.id.gridview_movielist).getVisibility());
        assertEquals("A courier has one night to cross the city.", text(row, R.id.text_movielist_content));
        assertEquals("Rick Dane, Sara Moss", text(row, R.id.text_movielist_actors));

        // The header's poster button swaps the program list for the poster grid.
        header.findViewById(R.id.button_movielist_poster).performClick();
        GridView posters = (GridView) view(activity, R.id.gridview_moviefilter_list);
        assertTrue(posters.isShown());
        assertFalse(list.isShown());
        assertTrue(texts(posters, R.id.textMovieTitle).contains("NIGHT RUNNER"));
        assertEquals("NIGHT RUNNER", text(tapMovie(activity, posters, "NIGHT RUNNER"), R.id.textMovieDetail_MovieTitle));
    }

    @Test
    public void eventsShowInAGridFilteredByCinemaAndTheDetailHoldsTheEventItself() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_events_current);
        assertTrue(shown(activity) instanceof EventFragment);
        GridView grid = (GridView) view(activity, R.id.gridview_event_list);
        assertTrue(grid.isShown());
        // The events page shows its grid, and its list stays hidden.
        assertFalse(view(activity, R.id.event_list).isShown());
        assertEquals(List.of("OPERA NIGHT", "BALLET SEASON"), texts(grid, R.id.text_event_title));

        Spinner cinemas = view(activity, R.id.container_event_header).findViewById(R.id.spinner_event_cinema);
        assertTrue(cinemas.isShown());
        // Choosing a cinema filters the grid, so the test waits for exactly one event left.
        select(cinemas, "DRATATIA COAST", () -> true);
        AppHost.waitUntil(() -> texts(grid, R.id.text_event_title).equals(List.of("OPERA NIGHT")));

        shadowOf(grid).performItemClick(0);
        AppHost.waitUntil(() -> shown(activity) instanceof EventDetailFragment);
        // The wide layout adds no header views to the detail's movie list.
        assertEquals(0, ((ListView) view(activity, R.id.listEventDetail_Movies)).getHeaderViewsCount());
        assertTrue(view(activity, R.id.textEventDetail_Name).isShown());
        // The detail shows the event's own name and its single movie's title.
        assertEquals("Opera Night", text(shown(activity).getView(), R.id.textEventDetail_Name));
        assertEquals("Summer Opera Live", text(shown(activity).getView(), R.id.textEventDetail_SingleMovieTitle));
        // The detail's cinema spinner keeps the cinema chosen in the filter.
        assertEquals("Dratatia Coast", ((Cinema) ((Spinner) view(activity, R.id.spinnerEventDetail_Cinema)).getSelectedItem()).getName());
    }

    @Test
    public void aTrailerRowsDetailSideShowsTheMovieAndOpensIt() {
        MainActivity activity = AppHost.startApp();
        chooseInMenu(activity, R.string.menu_movies_newest_trailers);
        assertTrue(shown(activity) instanceof TrailerFragment);
        // The trailer list's header and its spinner must show on the wide layout.
        View header = view(activity, R.id.container_trailer_list_header);
        assertTrue(header.isShown());
        assertNotNull(header.findViewById(R.id.spinner_trailer));

        ListView list = (ListView) view(activity, R.id.trailer_list);
        // The row is built straight from the adapter at the position of the title "NIGHT RUNNER"
        // in the list's titles.
        int night = texts(list, R.id.text_trailer_title).indexOf("NIGHT RUNNER");
        View row = list.getAdapter().getView(night, null, list);
        assertEquals("A courier has one night to cross the city.", text(row, R.id.text_trailerlist_content));
        assertEquals("Rick Dane, Sara Moss", text(row, R.id.text_trailerlist_actors));

        // A tap on the row's movie-details area opens that movie's detail fragment.
        row.findViewById(R.id.container_trailerlist_movie_details).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof MovieDetailFragment);
        assertEquals("NIGHT RUNNER", text(shown(activity).getView(), R.id.textMovieDetail_MovieTitle));
    }
}
