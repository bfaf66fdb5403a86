/*
 * Checks DataStore's filtering, ordering and lookup rules against the demo data after a full app
 * start under Robolectric. Each test takes the loaded store and sets fields on one of the store's
 * named filters ("program", "quick", "trailers"). Small helpers turn the store's movies, trailers,
 * programs and events into titles or ids for comparison. Lists are compared where order is part of
 * the rule, and sets where it is not. Expected days are counted from today, since the data's dates
 * are expected to follow the current day.
 */
package at.dratatia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.dratatia.android.AppHost;
import at.dratatia.android.adapter.filter.TrailerSpinnerAdapter.TrailerFilter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DataStore's rules on the stand-in's data (src/main/assets/demo, BASE_DAY 2020-11-23 moved to
 * today), loaded through the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreRulesTest {

    /**
     * Waits on the event list only, so the tests count on movies, programs and trailers being
     * loaded as well once it is set.
     */
    private static DataStore loaded() {
        AppHost.startApp();
        AppHost.waitUntil(() -> DataStore.getInstance().getEventList() != null);
        return DataStore.getInstance();
    }

    private static List<String> titles(Collection<Movie> movies) {
        List<String> titles = new ArrayList<>();
        for (Movie movie : movies) {
            titles.add(movie.getTitle());
        }
        return titles;
    }

    /**
     * Sets mode and genre on the store's "trailers" filter and then reads getTrailers under the
     * same name, so it relies on getFilter handing back the filter the store reads. The names keep
     * the store's order. Genre 0 is used below for all genres: with NOW it gives five trailers,
     * against one for genre 1.
     */
    private static List<String> trailers(DataStore data, TrailerFilter mode, long genreId) {
        Filter filter = data.getFilter("trailers");
        filter.setTrailerFilter(mode);
        filter.setGenreId(genreId);
        List<String> names = new ArrayList<>();
        for (Trailer trailer : data.getTrailers("trailers")) {
            names.add(trailer.getName());
        }
        return names;
    }

    private static Set<Long> programIds(Collection<Program> programs) {
        Set<Long> ids = new HashSet<>();
        for (Program program : programs) {
            ids.add(program.getProgramId());
        }
        return ids;
    }

    private static List<Long> eventIds(List<Event> events) {
        List<Long> ids = new ArrayList<>();
        for (Event event : events) {
            ids.add(event.getEventId());
        }
        return ids;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * ISO dates (yyyy-MM-dd) counted from today, in the form getPossibleDates is compared with:
     * days(0, 1) gives today's and tomorrow's date.
     */
    private static Set<String> days(int... offsets) {
        Set<String> days = new HashSet<>();
        for (int offset : offsets) {
            days.add(LocalDate.now().plusDays(offset).toString());
        }
        return days;
    }

    @Test
    public void aShowingFailingOneFilterOffersOnlyThatFiltersValue() {
        DataStore data = loaded();
        // Only the day moves: the time of day stays the current one. The showings at 14:30 and
        // 20:15 are still expected to match, so the date filter is expected to compare days only.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        // City (101), tomorrow, 3D: Rocket Cats 14:30 and Night Runner 20:15 match; The Long
        // Harbour and Family Matters Again play there tomorrow in 2D only.
        Filter filter = data.getFilter("program");
        filter.setCinemaId(101);
        filter.setDate(tomorrow);
        filter.setTechnologyId(2);
        List<Movie> movies = data.getFilteredMovies("program");

        // The expected order is by title, not by time: Night Runner at 20:15 comes before Rocket
        // Cats at 14:30, and each movie carries only its matching showing.
        assertEquals(Arrays.asList("Night Runner", "Rocket Cats"), titles(movies));
        assertEquals(set(5011L), programIds(movies.get(0).getPrograms()));
        assertEquals(set(5010L), programIds(movies.get(1).getPrograms()));
        assertEquals(set(1002L, 1003L), filter.getPossibleMovies());
        // Technology 1 (2D) is offered because The Long Harbour and Family Matters Again play at
        // City tomorrow in 2D, so they fail the technology filter alone.
        assertEquals(set(1L, 2L), filter.getPossibleTechnologies());
        assertEquals(set(101L, 102L, 103L), filter.getPossibleCinemas());
        assertEquals(days(0, 1, 2, 3), filter.getPossibleDates());
        assertEquals(set("14:30", "20:15"), filter.getPossibleTimes());
        assertTrue(filter.getPossibleVersionTypes().isEmpty());

        // updateFilter's own copy of the rules: City, tomorrow, OV at 21:00 is The Long Harbour
        // only; its OV at 23:15 is Night Runner.
        Filter quick = data.getFilter("quick");
        quick.setCinemaId(101);
        quick.setDate(tomorrow);
        quick.setVersionType("OV");
        Calendar nine = Calendar.getInstance();
        nine.set(Calendar.HOUR_OF_DAY, 21);
        nine.set(Calendar.MINUTE, 0);
        quick.setTime(nine);
        // The possible sets of "quick" are read only after updateFilter has worked them out from
        // all the fields set above. 23:15 is among the times because Night Runner's OV showing
        // fails only the time filter.
        data.updateFilter("quick");

        assertEquals(set(1001L), quick.getPossibleMovies());
        assertEquals(set(1L), quick.getPossibleTechnologies());
        assertEquals(set(101L, 102L, 103L), quick.getPossibleCinemas());
        assertEquals(days(0, 1, 2, 3), quick.getPossibleDates());
        assertEquals(set("21:00", "23:15"), quick.getPossibleTimes());
        assertEquals(set("OV"), quick.getPossibleVersionTypes());
        assertEquals(set(5008L), programIds(quick.getPossiblePrograms()));
    }

    @Test
    public void aFilterWithNoDateOrTimeChosenCanBeHashed() {
        // as resetFilter makes it: nothing chosen
        Filter filter = new Filter();
        // Adding to a HashSet calls hashCode, and contains calls hashCode and equals, on a filter
        // whose date and time were never set. The test passes as long as neither call throws and
        // the filter equals itself.
        assertTrue(new HashSet<>(Arrays.asList(filter)).contains(filter));
    }

    @Test
    public void topListIsByStartDateAndTrailersFollowTheirModeAndGenre() {
        DataStore data = loaded();

        // top.json lists 1003, 1002, 1001, 1005; they started 3, 10, 17 and 1 days ago
        assertEquals(Arrays.asList("The Long Harbour", "Rocket Cats", "Night Runner", "Summer Opera Live"),
                titles(data.getTopMovies()));

        // Action (1): Far Horizon (uploaded last, starts in 8 days, no showings), Night Runner
        assertEquals(Arrays.asList("Far Horizon", "Night Runner"), trailers(data, TrailerFilter.NEWEST, 1));
        assertEquals(Arrays.asList("Far Horizon"), trailers(data, TrailerFilter.SOON, 1));
        assertEquals(set(1L, 2L), data.getFilter("trailers").getPossibleGenres());
        assertEquals(Arrays.asList("Night Runner"), trailers(data, TrailerFilter.NOW, 1));
        assertEquals(Arrays.asList("Family Matters Again", "Summer Opera Live", "Night Runner", "Rocket Cats", "The Long Harbour"),
                trailers(data, TrailerFilter.NOW, 0));

        // a trailer without an upload date comes after the dated ones
        data.getTrailerWithMovieId(1001).setUploadDate(null);
        assertEquals(Arrays.asList("Far Horizon", "Family Matters Again", "Summer Opera Live", "Night Runner", "Rocket Cats", "The Long Harbour"),
                trailers(data, TrailerFilter.NEWEST, 0));
    }

    @Test
    public void eventsShowAtTheirCinemasAndTheirProgramsComeInThreeTiers() {
        DataStore data = loaded();

        // Opera Night (2001) at City and Coast, with Summer Opera Live's showings 5028 and 5083;
        // Ballet Season (2002), an abo at Mall that starts in 5 days and links no showing.
        assertEquals(Arrays.asList(2001L, 2002L), eventIds(data.getEventsForCinemaId(0)));
        assertEquals(Arrays.asList(2001L), eventIds(data.getEventsForCinemaId(101)));
        assertEquals(Arrays.asList(2002L), eventIds(data.getEventsForCinemaId(102)));
        assertEquals(Arrays.asList(2001L), eventIds(data.getEventsForCinemaId(103)));

        // Three outcomes are expected. Summer Opera Live at City gives only its linked showing
        // 5028. Night Runner at City gives nothing. Rocket Cats at Mall gives eight showings,
        // although event 2001 is not listed for Mall. Ballet Season, which links no showing, gives
        // nothing.
        assertEquals(set(5028L), programIds(data.getProgramsForEventAndMovieAndCinema(2001, 1005, 101)));
        assertTrue(data.getProgramsForEventAndMovieAndCinema(2001, 1001, 101).isEmpty());
        assertEquals(set(5031L, 5032L, 5037L, 5038L, 5044L, 5045L, 5051L, 5052L),
                programIds(data.getProgramsForEventAndMovieAndCinema(2001, 1002, 102)));
        assertTrue(data.getProgramsForEventAndMovieAndCinema(2002, 1001, 102).isEmpty());
    }

    @Test
    public void nearbyCinemasAreByDistanceWithTheFavouriteFirst() {
        // Logs a member in, because the favourite cinema comes from the member. The store's
        // coordinates are then set by hand next to Mall.
        AppHost.startLoggedIn();
        DataStore data = DataStore.getInstance();

        // next to Mall (102); City (101) is 2 km away and anna's favourite, Coast (103) 40 km
        data.setLatitude(42.43);
        data.setLongitude(19.24);
        List<Long> ids = new ArrayList<>();
        for (Cinema cinema : data.getCinemasNearby()) {
            ids.add(cinema.getCenterId());
        }

        // City comes first as the favourite even though Mall is nearer; the rest follow by
        // distance, Mall before Coast at 40 km.
        assertEquals(Arrays.asList(101L, 102L, 103L), ids);
    }
}
