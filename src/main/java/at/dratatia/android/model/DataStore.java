package at.dratatia.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.Util.JSONLoader;
import at.dratatia.android.adapter.filter.TrailerSpinnerAdapter.TrailerFilter;
import at.dratatia.android.model.parser.AlertParser;
import at.dratatia.android.model.parser.CinemaParser;
import at.dratatia.android.model.parser.ErrorParser;
import at.dratatia.android.model.parser.EventParser;
import at.dratatia.android.model.parser.MetaParser;
import at.dratatia.android.model.parser.MovieParser;
import at.dratatia.android.model.parser.ProgramParser;
import at.dratatia.android.model.parser.ReservationParser;
import at.dratatia.android.model.parser.ReviewsForMovieParser;
import at.dratatia.android.model.parser.ServiceLoginParser;
import at.dratatia.android.model.parser.SimpleRequestParser;
import at.dratatia.android.model.parser.StatusParser;
import at.dratatia.android.model.parser.TicketParser;
import at.dratatia.android.model.parser.TopParser;
import at.dratatia.android.network.JsonSpiceService;
import at.dratatia.android.network.api.CinemasRequest;
import at.dratatia.android.network.api.EventProgramStatusRequest;
import at.dratatia.android.network.api.EventsRequest;
import at.dratatia.android.network.api.MetaRequest;
import at.dratatia.android.network.api.MoviesRequest;
import at.dratatia.android.network.api.ProgramRequest;
import at.dratatia.android.network.api.ProgramStatusRequest;
import at.dratatia.android.network.api.QRCodeRequest;
import at.dratatia.android.network.api.ServiceLoginRequest;
import at.dratatia.android.network.api.SimplePostRequest;
import at.dratatia.android.network.api.SimpleRequest;
import at.dratatia.android.network.api.TicketsReservationRequest;
import at.dratatia.android.network.api.TopListRequest;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps filled from the network stay null until their first successful load, so each null check
 * below means the data has not arrived yet; reservations, tickets and filters start as empty maps
 * instead. Loaders assign whole new maps rather than editing the old ones, so a reference handed
 * out earlier keeps the older data.
 */
public class DataStore {

    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * no other instance can be made.
     */
    private static DataStore instance;
    private static final String TAG = DataStore.class.getSimpleName();

    /**
     * Started in the constructor with the application context; every request in this class except
     * the direct OkHttp call in deleteReservationVista is executed through it.
     */
    private SpiceManager spiceManager;
    private JSONLoader jsonLoader;
    /**
     * Null until initServiceLogin parses a login answer; renewSessionWithServiceLogin replaces it
     * through setPossibleNewSessionRelog, and deleteReservationVista puts it into the delete URL
     * as the SID parameter.
     */
    private String sessionId;

    public WatchlistManager mWatchlistManager;

    private HashMap<Long, Event> eventList;
    private HashMap<Long, Cinema> cinemaList;
    private HashMap<Long, Movie> movieList;
    /**
     * Looked up here by the string from getProgramKey, not by the program id alone; e.g. program
     * 1200 shown in cinema 3 is found under "1200/3", so any new lookup must build the key the
     * same way or it misses.
     */
    private HashMap<String, Program> programList;
    /**
     * Movies from movieList in the order of the top-list answer, minus ids that are not loaded
     * movies, then re-sorted by start day and title; null until initTopList succeeds.
     */
    private List<Movie> topList;

    /**
     * Flat list of every trailer of every loaded movie, rebuilt by initMovies; getTrailers may
     * sort this very list in place when no genre narrows it.
     */
    private List<Trailer> trailerList;
    /**
     * genreList, technologyList, fskList and stateList map ids to text and all come from one meta
     * answer in initMeta; the genre, fsk and technology lookups elsewhere assume they are loaded.
     */
    private HashMap<Long, String> genreList;
    private HashMap<Long, String> technologyList;
    private HashMap<Long, String> fskList;
    private HashMap<String, String> stateList;

    /**
     * Replaced on each getTicketsAndReservations success by the parser results for that one
     * cinema, so they hold the tickets and reservations of the cinema asked for last.
     */
    private HashMap<Long, Reservation> reservations;
    private HashMap<String, Ticket> tickets;

    /**
     * One Filter per fragment name, so separate screens keep separate selections and
     * possible-value sets; entries are created on demand by getFilter.
     */
    private HashMap<String, Filter> filters;

    /**
     * Set from outside by the two setters; the pair (0, 0) is read by getCinemasNearby as no known
     * position.
     */
    private double longitude;
    private double latitude;

    /**
     * Lazily built caches: allPossibleTrailerGenres, allPossibleCinemas and
     * allPossibleVersionTypes are computed on first use and then returned as they are, even after
     * a reload, while allPossibleDates is recomputed whenever it is empty.
     */
    private HashSet<Long> allPossibleTrailerGenres;
    private LinkedList<Cinema> allPossibleCinemas;
    private List<Calendar> allPossibleDates;

    private HashSet<String> allPossibleVersionTypes;

    /**
     * Used only for the blocking ticketing-session call in deleteReservationVista, which runs on
     * an Rx io thread rather than through the SpiceManager.
     */
    private OkHttpClient mOkHttpClient;



    private DataStore() {
        mWatchlistManager = WatchlistManager.getInstance();
        sessionId = null;
        spiceManager = new SpiceManager(JsonSpiceService.class);



        jsonLoader = new JSONLoader();

        eventList = null;
        cinemaList = null;
        movieList = null;
        programList = null;
        topList = null;
        trailerList = null;

        genreList = null;
        technologyList = null;
        fskList = null;
        stateList = null;

        reservations = new HashMap<>();
        tickets = new HashMap<>();

        filters = new HashMap<>();

        mOkHttpClient = new OkHttpClient();

        // The manager is started here so that any caller of getInstance gets one that can execute
        // requests; it is bound to the application context, not to an activity.
        spiceManager.start(Dratatia.getAppContext());
    }

    /**
     * Returns the single instance, building it and starting its SpiceManager on the first call.
     */
    public static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }

        return instance;
    }



    /**
     * Builds the composite key used for programList; e.g. programId 1200 and cinemaId 3 give
     * "1200/3", and the slash keeps pairs like (12, 3) and (1, 23) apart.
     */
    public static String getProgramKey(long programId, long cinemaId) {
        return programId + "/" + cinemaId;
    }

    /**
     * Loads cinemas with a two-hour duration passed to executeRequestCached and fromCache passed
     * through. On success cinemaList is replaced before the raw JSON is forwarded, so the listener
     * can already read the new cinemas; the sorted list cached in allPossibleCinemas is not
     * rebuilt.
     */
    public void initCinemas(final RequestListener<String> listener, boolean fromCache) {
        CinemasRequest request = new CinemasRequest();

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_CENTERS, (2 * DateUtils.HOUR_IN_MILLIS), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                listener.onRequestFailure(e);
            }

            @Override
            public void onRequestSuccess(String json) {
                CinemaParser cinemaParser = new CinemaParser();
                cinemaList = cinemaParser.parseJSON(json);
                listener.onRequestSuccess(json);
            }
        }, fromCache);
    }

    /**
     * Returns a fresh empty list before cinemas load, otherwise the shared sorted list from
     * getAllPossibleCinemas, so changing the returned list changes what later callers see.
     */
    public List<Cinema> getCinemas() {
        if (cinemaList == null) {
            List<Cinema> cinemas = new ArrayList<>();

            return cinemas;
        }

        return getAllPossibleCinemas();
    }

    /**
     * Takes the head of getCinemasNearby, which is the user's favorite cinema when one is set, not
     * necessarily the closest; without a position it is the favorite or else the first by name.
     * Null when cinemas are not loaded or there are none.
     */
    public Cinema getNearestCinema() {
        Cinema cinema = null;

        if (cinemaList != null) {
            List<Cinema> cinemas = getCinemasNearby();

            if (cinemas.size() > 0) {
                cinema = cinemas.get(0);
            }
        }

        return cinema;
    }

    /**
     * Orders cinemas by distance from the stored position with the favorite at the head; each call
     * returns a new list, so callers may change it.
     */
    public List<Cinema> getCinemasNearby() {
        if (cinemaList == null) {
            List<Cinema> cinemas = new ArrayList<>();

            return cinemas;
        }

        List<Cinema> cinemas;

        // Both coordinates exactly zero are taken as no position, so the name-sorted list is
        // copied instead of sorting by distance.
        if (latitude == 0 && longitude == 0) {
            cinemas = new ArrayList<>(getAllPossibleCinemas());
        } else {
            LinkedList<Cinema> tmpCinemas = new LinkedList<>();
            Cinema favoriteCinema = null;

            for (Cinema cinema : cinemaList.values()) {
                // The user is fetched again on each iteration; a cinema whose center id equals the
                // user's center id is pulled out so it is not sorted with the others.
                if (UserManager.getInstance().getUser() != null
                        && cinema.getCenterId() == UserManager.getInstance().getUser().getCenterId()) {
                    // marks the favorite cinema to be the first cinema
                    favoriteCinema = cinema;
                } else {
                    tmpCinemas.add(cinema);
                }
            }

            cinemas = tmpCinemas;

            // Sorts by CommonUtils.distance from this store's latitude and longitude to each
            // cinema, nearest first; both distances are computed again on every comparison.
            Collections.sort(cinemas, new Comparator<Cinema>() {
                @Override
                public int compare(Cinema cinema1, Cinema cinema2) {
                    return Double.compare(CommonUtils.distance(DataStore.this.latitude, DataStore.this.longitude, cinema1.getLatitude(), cinema1.getLongitude()), CommonUtils.distance(DataStore.this.latitude, DataStore.this.longitude, cinema2.getLatitude(), cinema2.getLongitude()));
                }
            });

            // tmpCinemas and cinemas are the same list, so putting the favorite first here also
            // changes the returned list; it leads whatever its distance.
            if (favoriteCinema != null) {
                tmpCinemas.addFirst(favoriteCinema);
            }
        }

        return cinemas;
    }

    public Cinema getCinemaWithId(long centerId) {
        return (cinemaList == null) ? null : cinemaList.get(centerId);
    }

    /**
     * For events with isAbo set, the cinemas come from the keys of getAboIds and are looked up one
     * by one, so an id with no loaded cinema puts a null into the list. Other events give a copy
     * of their own cinema list, and a null event gives an empty list.
     */
    public List<Cinema> getCinemasForEvent(Event event) {
        List<Cinema> cinemas;

        if (event == null) {
            cinemas = new ArrayList<>();
        } else if (event.isAbo()) {
            cinemas = new ArrayList<>();

            for (long centerId : event.getAboIds().keySet()) {
                cinemas.add(getCinemaWithId(centerId));
            }
        } else {
            cinemas = new ArrayList<>(event.getCinemas());
        }

        return cinemas;
    }

    /**
     * EventParser is given cinemaList and programList as they are when the answer arrives, so both
     * should be loaded first; doStartupRequest calls this only after the program request succeeds.
     */
    public void initEvents(final RequestListener<String> listener, boolean fromCache) {

        EventsRequest request = new EventsRequest();

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_EVENTS, (2 * DateUtils.HOUR_IN_MILLIS), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                EventParser eventParser = new EventParser(cinemaList, programList);

                eventList = eventParser.parseJSON(json);

                listener.onRequestSuccess(json);

            }
        }, fromCache);
    }

    public Event getEventWithId(long eventId) {
        return (eventList == null) ? null : eventList.get(eventId);
    }

    /**
     * With cinemaId 0 every loaded event is returned without the showEvent date check; otherwise
     * only events showing now that list the cinema. Both results are sorted by start date, events
     * without one last because ObjectUtils.compare is told null is greater.
     */
    public List<Event> getEventsForCinemaId(long cinemaId) {
        ArrayList<Event> events;

        if (eventList == null) {
            events = new ArrayList<>();
        } else {
            events = new ArrayList<>();
            if (cinemaId == 0) {
                events = new ArrayList<>(eventList.values());
            } else {
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());

                for(Event e : eventList.values()) {
                    if (showEvent(today, e)) {
                        // An event that lists the same cinema twice is added twice, as nothing
                        // removes duplicates here.
                        for (Cinema c : e.getCinemas()) {
                            if (c.getCenterId() == cinemaId) {
                                events.add(e);
                            }
                        }
                    }
                }
            }

            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event event1, Event event2) {
                    return ObjectUtils.compare(event1.getStartDate(), event2.getStartDate(), true);
                }
            });
        }

        return events;
    }

    /**
     * An event is shown when its show start is missing or strictly before date, and its show end
     * is missing or strictly after date. E.g. start yesterday and end tomorrow is shown, while an
     * end exactly equal to date is not.
     */
    private boolean showEvent(Calendar date, Event e) {
        if (e.getShowStart() == null || e.getShowStart().before(date)) {
            if (e.getShowEnd() == null) {
                return true;
            } else {
                if (e.getShowEnd().after(date)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * All four lookup tables are parsed from one answer and replaced together before the listener
     * runs; movies and program parse against these tables, so this has to finish first.
     */
    public void initMeta(final RequestListener<String> listener, boolean fromCache) {
        MetaRequest request = new MetaRequest();

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_META, (2 * DateUtils.HOUR_IN_MILLIS), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                MetaParser metaParser = new MetaParser();
                genreList = metaParser.parseGenresJSON(json);
                technologyList = metaParser.parseTechnologiesJSON(json);
                fskList = metaParser.parseFskJSON(json);
                stateList = metaParser.parseStatesJSON(json);

                listener.onRequestSuccess(json);

            }
        }, fromCache);
    }

    /**
     * MovieParser gets genreList and fskList as they are now, so meta should be loaded first.
     * After parsing, the trailer list is rebuilt from the movies, but the lazily built trailer
     * genre set is not.
     */
    public void initMovies(final RequestListener<String> listener, boolean fromCache) {

        final long startTime = System.currentTimeMillis();

        MoviesRequest request = new MoviesRequest();

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_MOVIES, (2 * DateUtils.HOUR_IN_MILLIS), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                listener.onRequestFailure(e);
            }

            @Override
            public void onRequestSuccess(String json) {
                MovieParser movieParser = new MovieParser(genreList, fskList);
                movieList = movieParser.parseJSON(json);
                trailerList = new ArrayList<>();

                for (Movie m : movieList.values()) {
                    trailerList.addAll(m.getTrailers());
                }
                // Logs the milliseconds from just before the request was issued to the end of
                // parsing.
                Log.i(TAG, "fetched and parsed movies in " + (System.currentTimeMillis() - startTime));
                listener.onRequestSuccess(json);
            }
        }, fromCache);
    }

    /**
     * Reads movieList without a null check, so it must run after initMovies succeeds, as
     * doStartupRequest arranges; top-list ids that are not loaded movies are dropped.
     */
    private void initTopList(final RequestListener<String> listener, boolean fromCache) {
        TopListRequest request = new TopListRequest();

            CommonUtils.executeRequestCached(spiceManager, request, Config.URL_TOP, (15 * DateUtils.MINUTE_IN_MILLIS), new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    listener.onRequestFailure(e);
                }

                @Override
                public void onRequestSuccess(String json) {
                    TopParser topParser = new TopParser();
                    List<Long> topMovies = topParser.parseTopMoviesJSON(json);

                    topList = new ArrayList<>();

                    for (Long l : topMovies) {
                        if (movieList.containsKey(l)) {
                            topList.add(movieList.get(l));
                        }
                    }
                    // Movies starting on the same calendar day are ordered by title, others by
                    // start time; e.g. two films both opening on one Thursday sort by name, while
                    // a Wednesday film comes before both.
                    Collections.sort(topList, new Comparator<Movie>() {
                        @Override
                        public int compare(Movie movie, Movie movie2) {
                            if (movie.getStartDate().get(Calendar.DAY_OF_MONTH) == movie2.getStartDate().get(Calendar.DAY_OF_MONTH)
                                    && movie.getStartDate().get(Calendar.MONTH) == movie2.getStartDate().get(Calendar.MONTH)
                                    && movie.getStartDate().get(Calendar.YEAR) == movie2.getStartDate().get(Calendar.YEAR)) {
                                return movie.getTitle().compareTo(movie2.getTitle());
                            } else {
                                return movie.getStartDate().compareTo(movie2.getStartDate());
                            }
                        }
                    });
                    listener.onRequestSuccess(json);
                }
            }, fromCache);
    }

    /**
     * Null until initTopList has succeeded once.
     */
    public List<Movie> getTopMovies() {
        return topList;
    }

    /**
     * Prefers the first top movie, in top-list order, that has a non-empty large landscape image,
     * and falls back to the first top movie; null when the top list is missing or empty.
     */
    public Movie getTeaserMovie() {
        List<Movie> list = getTopMovies();

        if (list == null || list.isEmpty()) {
            return null;
        } else {
            Movie m = null;

            for (Movie tmp : list) {
                if (tmp.getImageLandscapeBig() != null && !tmp.getImageLandscapeBig().isEmpty()) {
                    m = tmp;
                    break;
                }
            }

            if (m == null) {
                m = list.get(0);
            }

            return m;
        }
    }

    /**
     * Sorts a copy of all movies by start date and keeps those whose start is not before the
     * current moment; because today holds the current time, a movie dated today at an earlier hour
     * is left out.
     */
    public List<Movie> getMoviesComingSoon() {
        if (movieList == null) {
            return new ArrayList<>();
        } else {
            LinkedList<Movie> tmpList = new LinkedList<>(movieList.values());
            Collections.sort(tmpList, new Comparator<Movie>() {
                @Override
                public int compare(Movie movie, Movie movie2) {
                    return movie.getStartDate().compareTo(movie2.getStartDate());
                }
            });

            List<Movie> movies = new ArrayList<>();
            Calendar today = Calendar.getInstance();

            for (Movie m : tmpList) {
                if (!m.getStartDate().before(today)) {
                    movies.add(m);
                }
            }

            return movies;
        }
    }

    /**
     * Null when movies are not loaded or the id is unknown.
     */
    public Movie getMovieWithId(long mainId) {
        return (movieList != null && movieList.get(mainId) != null) ? movieList.get(mainId) : null;
    }

    /**
     * Returns a new empty Movie, not null, when movies or programs are not loaded or no program
     * has this id and cinema; if the program exists but its main id is not a loaded movie, the map
     * lookup gives null.
     */
    public Movie getMovieWithProgramId(long programId, long cinemaId) {
        return (movieList == null) ? new Movie() :
                (programList == null) ? new Movie() : (programList.get(DataStore.getProgramKey(programId, cinemaId)) == null) ? new Movie() : movieList.get(programList.get(getProgramKey(programId, cinemaId)).getMainId());
    }

    /**
     * Built on first call from trailers whose main genre has a non-empty name in genreList, then
     * returned as is; both trailerList and genreList must be loaded by then.
     */
    public HashSet<Long> getAllPossibleTrailerGenres() {
        if (allPossibleTrailerGenres == null) {
            // only genres that have a known, non-empty name
            allPossibleTrailerGenres = new HashSet<>();

            for(Trailer t : trailerList) {
                if (genreList.get(t.getMainGenreId()) != null && !genreList.get(t.getMainGenreId()).equals("")) {
                    allPossibleTrailerGenres.add(t.getMainGenreId());
                }
            }
        }

        return allPossibleTrailerGenres;
    }

    /**
     * Uses the genre set getTrailers left in this fragment's Filter, and the full trailer genre
     * set when that one is empty.
     */
    public HashSet<Long> getPossibleTrailerGenres(String fragment) {
        Filter filter = getFilter(fragment);

        return (!filter.getPossibleGenres().isEmpty()) ? filter.getPossibleGenres() : getAllPossibleTrailerGenres();
    }

    /**
     * genreList is null until initMeta succeeds; after that an unknown id gives null.
     */
    public String getGenreForId(long genreId) {
        return genreList.get(genreId);
    }

    /**
     * Scans all trailers without stopping, so with several trailers for one movie the last one in
     * trailerList wins; null when none match, and trailerList must be loaded.
     */
    public Trailer getTrailerWithMovieId(long movieId) {
        Trailer trailer = null;

        for (Trailer t : trailerList) {
            if (t.getMovieId() == movieId) {
                trailer = t;
            }
        }

        return trailer;
    }

    /**
     * Works in three steps: pick a base list by the fragment's TrailerFilter while rebuilding the
     * Filter's possible genres, narrow to the selected genre if one is set, then sort by the mode.
     * Returns an empty list before movies load.
     */
    public List<Trailer> getTrailers(String fragment) {
        List<Trailer> trailers;

        if (trailerList == null) {
            trailers = new ArrayList<>();
        } else {
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());
            Log.d(TAG, "today: " + today.toString());

            Filter filter = getFilter(fragment);

            List<Trailer> tmp;

            // SOON keeps trailers whose start date is after now, and the possible genres are reset
            // to the named genres of those trailers only.
            if (filter.getTrailerFilter() == TrailerFilter.SOON) {
                filter.getPossibleGenres().clear();

                tmp = new ArrayList<>();

                for (Trailer t : trailerList) {
                    if (filter.getTrailerFilter() == TrailerFilter.SOON) {
                        if (t.getStartDate().after(today)) {
                            tmp.add(t);
                            if (genreList.get(t.getMainGenreId()) != null && !genreList.get(t.getMainGenreId()).equals("")) {
                                filter.getPossibleGenres().add(t.getMainGenreId());
                            }
                        }
                    }
                }
            } else if (filter.getTrailerFilter() == TrailerFilter.NOW) {
                // NOW takes trailers of movies in the current program; the possible genres are
                // added to, without clearing, from every trailer, not only those returned.
                tmp = getTrailersForCurrentProgram();

                for(Trailer t : trailerList) {
                    if (genreList.get(t.getMainGenreId()) != null && !genreList.get(t.getMainGenreId()).equals("")) {
                        filter.getPossibleGenres().add(t.getMainGenreId());
                    }
                }
            } else {
                // Any other mode, NEWEST included, uses trailerList itself and offers every named
                // trailer genre.
                tmp = trailerList;

                filter.getPossibleGenres().clear();
                filter.getPossibleGenres().addAll(getAllPossibleTrailerGenres());
            }

            // A genre id above zero copies only trailers with that main genre into a new list;
            // otherwise trailers is the base list, which in the default branch is trailerList
            // itself, so the sort below reorders the shared list.
            if (filter.getGenreId() > 0) {
                trailers = new ArrayList<>();

                for(Trailer t : tmp) {
                    if (t.getMainGenreId() == filter.getGenreId()) {
                        trailers.add(t);
                    }
                }
            } else {
                trailers = tmp;
            }

            // Boolean.compare puts false before true, so a dated trailer precedes an undated one
            // and two undated trailers compare equal; dated pairs are compared in reverse for
            // descending order.
            if (filter.getTrailerFilter() == TrailerFilter.NEWEST) {
                Collections.sort(trailers, new Comparator<Trailer>() {
                    @Override
                    public int compare(Trailer trailer, Trailer trailer2) {
                        // Newest upload first; trailers without an upload date last.
                        return (trailer.getUploadDate() == null || trailer2.getUploadDate() == null) ? Boolean.compare(trailer.getUploadDate() == null, trailer2.getUploadDate() == null) : trailer2.getUploadDate().compareTo(trailer.getUploadDate());
                    }
                });
            } else if (filter.getTrailerFilter() == TrailerFilter.SOON) {
                // Earliest start date first, so the next release leads.
                Collections.sort(trailers, new Comparator<Trailer>() {
                    @Override
                    public int compare(Trailer trailer, Trailer trailer2) {
                        return trailer.getStartDate().compareTo(trailer2.getStartDate());
                    }
                });
            } else if (filter.getTrailerFilter() == TrailerFilter.NOW) {
                // Latest start date first, so the most recent release among current films leads.
                Collections.sort(trailers, new Comparator<Trailer>() {
                    @Override
                    public int compare(Trailer trailer, Trailer trailer2) {
                        return trailer2.getStartDate().compareTo(trailer.getStartDate());
                    }
                });
            } else {
                // Alphabetical by name for the remaining modes.
                Collections.sort(trailers, new Comparator<Trailer>() {
                    @Override
                    public int compare(Trailer trailer, Trailer trailer2) {
                        return trailer.getName().compareTo(trailer2.getName());
                    }
                });
            }
        }

        return trailers;
    }

    /**
     * Collects trailers of movies that have at least one loaded program and whose start date is
     * missing or no later than seven days from now; e.g. a film opening in three days is kept, one
     * in ten days is not. The HashSet drops the repeats that arise because one movie has many
     * programs, and the order is left to the caller's sort; programList and movieList must be
     * loaded.
     */
    private ArrayList<Trailer> getTrailersForCurrentProgram() {
        Calendar oneWeekFromToday = Calendar.getInstance();
        oneWeekFromToday.setTimeInMillis(System.currentTimeMillis());
        oneWeekFromToday.add(Calendar.DAY_OF_MONTH, 7);

        HashSet<Trailer> trailers = new HashSet<>();

        for(Program p : programList.values()) {
            Movie m = movieList.get(p.getMainId());

            if (m != null && (m.getStartDate() == null || !m.getStartDate().after(oneWeekFromToday))) {
                if (!m.getTrailers().isEmpty()) {
                    trailers.addAll(m.getTrailers());
                }
            }
        }

        return new ArrayList<>(trailers);
    }

    /**
     * Sends the session report; a positive answer reaches the listener as onRequestSuccess(null),
     * while a negative one also arrives through onRequestSuccess but carrying the result of
     * ErrorParser.parseErrorJSON, so callers must treat a non-null value as an error.
     */
    public void reportSessionId(RequestListener<String> listener) {
        String url = SimpleRequest.getReportSessionIdUrl();

        SimpleRequest request = new SimpleRequest(url);

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_REPORT_SESSIONID, -1, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {
                boolean success = SimpleRequestParser.parseSimpleRequest(json);

                if (success) {
                    listener.onRequestSuccess(null);
                } else {
                    listener.onRequestSuccess(ErrorParser.parseErrorJSON(json));
                }
            }
        });
    }

    /**
     * Same answer handling as reportSessionId: null on success, the parsed error string when the
     * update is rejected.
     */
    public void setFacebookId(String facebookId, RequestListener<String> listener) {
        String url = SimpleRequest.getUpdateFacebookIdUrl(facebookId);

        SimpleRequest request = new SimpleRequest(url);

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_UPDATE_USER, -1, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {
                boolean success = SimpleRequestParser.parseSimpleRequest(json);

                if (success) {
                    listener.onRequestSuccess(null);
                } else {
                    listener.onRequestSuccess(ErrorParser.parseErrorJSON(json));
                }
            }
        });
    }

    /**
     * Copies the values so callers cannot change the stored map; an empty list before any load or
     * when the cinema had no tickets.
     */
    public List<Ticket> getTickets() {
        return tickets.isEmpty() ? new ArrayList<Ticket>() : new ArrayList<>(tickets.values());
    }

    /**
     * Null when no tickets are loaded or the id is unknown.
     */
    public Ticket getTicketById(String ticketId) {
        return tickets.isEmpty() ? null : tickets.get(ticketId);
    }

    public List<Reservation> getReservations() {
        return reservations.isEmpty() ? new ArrayList<Reservation>() : new ArrayList<>(reservations.values());
    }

    /**
     * The isEmpty check only short-cuts the lookup; a missing id gives null as well.
     */
    public Reservation getReservationForId(long reservationId) {
        return !reservations.isEmpty() ? reservations.get(reservationId) : null;
    }

    /**
     * Serves the ticket's QR image from a file named after its online ticket id in the app's files
     * directory when present. Otherwise it fetches the image, decodes the base64 text, writes it
     * to that file and hands over the bitmap, so the next call needs no network; a null ticket
     * fails at once.
     */
    public void getTicketImage(Ticket ticket, final RequestListener<Bitmap> listener) {

        if (ticket == null) {
            listener.onRequestFailure(new SpiceException("could not get image, ticket is null"));
        } else {
            final File file = new File(Dratatia.getAppContext().getFilesDir(), ticket.getOnlineTicketId() + ".png");

            if (file.exists()) {
                Log.d(TAG, "qr code image already exists: " + file.getAbsolutePath());

                // Asks BitmapFactory for ARGB_8888 as the preferred pixel format.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                listener.onRequestSuccess(bitmap);
            } else {
                QRCodeRequest request = new QRCodeRequest(ticket.getOnlineTicketId());

                // The cache key includes the online ticket id, so each ticket's answer is stored
                // apart.
                CommonUtils.executeRequestCached(spiceManager, request, Config.URL_QR_CODE + ticket.getOnlineTicketId(), -1, new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {

                        listener.onRequestFailure(e);

                    }

                    @Override
                    public void onRequestSuccess(String json) {
                        String qrImageEncoded = null;

                        Bitmap bitmap = null;

                        // offline, a ticket whose code was never fetched has no cached answer
                        if (json == null) {
                            listener.onRequestFailure(new SpiceException("json is empty"));

                            return;
                        }

                        try {
                            JSONObject obj = new JSONObject(json);

                            if (obj.has("imageBase64")) {
                                qrImageEncoded = obj.getString("imageBase64");
                            } else {
                                // an error answer carries no image
                                throw new JSONException("no imageBase64 in " + json);
                            }

                            // Decodes the image bytes from the base64 text and builds the bitmap
                            // from all of them.
                            byte[] decodedString = Base64.decode(qrImageEncoded, Base64.DEFAULT);
                            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            // The image is written as JPEG at quality 85 before the listener hears
                            // of success, so a write error turns into a failure even though the
                            // bitmap was decoded.
                            FileOutputStream fOut = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                        } catch (JSONException e) {
                            listener.onRequestFailure(new SpiceException(e));

                            return;
                        } catch (FileNotFoundException e) {
                            listener.onRequestFailure(new SpiceException(e));

                            return;
                        } catch (IOException e) {
                            listener.onRequestFailure(new SpiceException(e));

                            return;
                        }

                        listener.onRequestSuccess(bitmap);
                    }
                });
            }
        }
    }

    /**
     * Loads the program with a fixed string argument formatted into URL_PROGRAM and a
     * fifteen-minute duration; ProgramParser needs technologyList, so meta must be loaded first.
     */
    private void initProgram(final RequestListener<String> listener, boolean fromCache) {

        final long t = System.currentTimeMillis();

        ProgramRequest request = new ProgramRequest();

        String countryUrl = String.format(Config.URL_PROGRAM, "mne_sr-ME");

        CommonUtils.executeRequestCached(spiceManager, request, countryUrl, (15 * DateUtils.MINUTE_IN_MILLIS), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                if (json == null) {
                    // no data received, keep an empty program list
                    programList = new HashMap<>();

                    // The failure reported here stops the startup chain, so events are not loaded
                    // in that run.
                    listener.onRequestFailure(new SpiceException("program request failed"));
                } else {
                    ProgramParser programParser = new ProgramParser(technologyList);

                    // allPossibleVersionTypes and allPossibleDates are not touched here; the dates
                    // are recomputed only while their list is empty.
                    programList = programParser.parseJSON(json);

                    Log.i(TAG, "fetched and parsed programs in " + (System.currentTimeMillis() - t));

                    listener.onRequestSuccess(json);
                }
            }
        }, fromCache);
    }

    /**
     * Replaces the fragment's filter with a plain new Filter; unlike getFilter, it does not set
     * the date to now.
     */
    public void resetFilter(String fragment) {
        filters.put(fragment, new Filter());
    }

    /**
     * Returns the fragment's filter, creating one dated now on first use, so getFilteredMovies
     * matches only today's programs until another date is set. The map is guarded both by the
     * method lock and by a block on filters.
     */
    public synchronized Filter getFilter(String fragment) {
        Filter filter;

        synchronized (filters) {
            if (!filters.containsKey(fragment)) {
                filter = new Filter();
                filter.setDate(Calendar.getInstance());
                filters.put(fragment, filter);
            } else {
                filter = filters.get(fragment);
            }
        }

        return filter;
    }

    /**
     * Returns the movies whose programs match every active selection of the fragment's filter,
     * each carrying just those programs, sorted by title, and rebuilds the filter's possible sets.
     * A selection is active when its id is above zero or its value is non-null; a program missing
     * exactly one active selection still adds its value for that selection, so alternatives can be
     * offered. E.g. with cinema 3 and today chosen, a program in cinema 5 today adds 5 to the
     * possible cinemas, while one in cinema 5 tomorrow misses two and is skipped.
     */
    public List<Movie> getFilteredMovies(String fragment) {
        List<Movie> moviesList;

        if (programList == null || movieList == null) {
            Log.w(TAG, "program or movie list is empty!");

            moviesList = new ArrayList<>();
        } else {
            Log.i(TAG, "get filtered movies");
            Filter filter = getFilter(fragment);

            // Keyed by movie id, so each movie appears once however many programs match.
            HashMap<Long, Movie> movies = new HashMap<>();

            // All possible sets are cleared first, so they reflect only this pass.
            filter.getPossibleCinemas().clear();
            filter.getPossibleMovies().clear();
            filter.getPossibleTechnologies().clear();
            filter.getPossibleDates().clear();
            filter.getPossibleTimes().clear();
            filter.getPossiblePrograms().clear();
            filter.getPossibleVersionTypes().clear();

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            for (Program program : programList.values()) {
                int filterCount = 0;
                boolean hasCinemaFilter = false;
                boolean hasMovieFilter = false;
                boolean hasTechnologyFilter = false;
                boolean hasVersionTypeFilter = false;
                boolean hasDateFilter = false;
                boolean hasTimeFilter = false;

                if (filter.getCinemaId() > 0) {
                    if (program.getCenterId() != filter.getCinemaId()) {
                        hasCinemaFilter = true;
                    }
                }

                if (filter.getMovieId() > 0) {
                    if (program.getMainId() != filter.getMovieId()) {
                        hasMovieFilter = true;
                    }
                }

                if (filter.getTechnologyId() > 0) {
                    if (program.getTechnologyId() != filter.getTechnologyId()) {
                        hasTechnologyFilter = true;
                    }
                }

                // With a version selected, a program without a version type counts as a miss.
                if (filter.getVersionType() != null && program.getOriginalVersionType() == null) {
                    hasVersionTypeFilter = true;
                } else if (filter.getVersionType() != null) {
                    if (!program.getOriginalVersionType().equals(filter.getVersionType())) {
                        hasVersionTypeFilter = true;
                    }
                }

                // Dates compare by year, month and day only, ignoring the time.
                if (filter.getDate() != null) {
                    if (program.getDateTime().get(Calendar.YEAR) != filter.getDate().get(Calendar.YEAR)
                            || program.getDateTime().get(Calendar.MONTH) != filter.getDate().get(Calendar.MONTH)
                            || program.getDateTime().get(Calendar.DAY_OF_MONTH) != filter.getDate().get(Calendar.DAY_OF_MONTH)) {
                        hasDateFilter = true;
                    }
                }

                // Times compare by hour and minute only, so a selected time matches that clock
                // time on any day that passes the date check.
                if (filter.getTime() != null) {
                    if (program.getDateTime().get(Calendar.HOUR_OF_DAY) != filter.getTime().get(Calendar.HOUR_OF_DAY)
                            || program.getDateTime().get(Calendar.MINUTE) != filter.getTime().get(Calendar.MINUTE)) {
                        hasTimeFilter = true;
                    }
                }

                // count the filters this program does not match; programs missing more than one are ignored
                if (hasCinemaFilter) {
                    ++filterCount;
                }

                if (hasMovieFilter) {
                    ++filterCount;
                }

                if (hasTechnologyFilter) {
                    ++filterCount;
                }

                if (hasVersionTypeFilter) {
                    ++filterCount;
                }

                if (hasDateFilter) {
                    ++filterCount;
                }

                if (hasTimeFilter) {
                    ++filterCount;
                }

                if (filterCount <= 1) {
                    if (filterCount == 0) {
                        // it matches all active filters...
                        if (!movies.containsKey(program.getMainId())) {
                            // The movie object is shared with movieList, and its program list is
                            // cleared and refilled here, so every loaded Movie that matched now
                            // holds only this fragment's matching programs; movies that did not
                            // match keep whatever they had.
                            Movie tmp = movieList.get(program.getMainId());

                            if (tmp != null) {
                                tmp.getPrograms().clear();
                                movies.put(program.getMainId(), tmp);
                            }
                        }

                        Movie movie = movies.get(program.getMainId());

                        // A program whose main id is not a loaded movie is logged and skipped, and
                        // its values are not offered in the possible sets.
                        if (movie == null) {
                            Log.w(TAG, "movie for id not found: " + program.getMainId());
                        } else {
                            movie.getPrograms().add(program);

                            filter.getPossibleCinemas().add(program.getCenterId());
                            filter.getPossibleMovies().add(program.getMainId());
                            filter.getPossibleTechnologies().add(program.getTechnologyId());

                            if (program.getOriginalVersionType() != null && !program.getOriginalVersionType().isEmpty()) {
                                filter.getPossibleVersionTypes().add(program.getOriginalVersionType());
                            }

                            filter.getPossibleDates().add(CommonUtils.getDateString(program.getDateTime()));

                            // Past programs still add their date, but only future ones add a time
                            // and count as possible programs.
                            if (program.getDateTime().after(now)) {
                                filter.getPossibleTimes().add(CommonUtils.getTimeString(program.getDateTime()));
                                filter.getPossiblePrograms().add(program);
                            }
                        }
                    } else {
                        // exactly one filter does not match: offer this program's value for that filter
                        if (hasMovieFilter) {
                            filter.getPossibleMovies().add(program.getMainId());
                        } else if (hasTechnologyFilter) {
                            filter.getPossibleTechnologies().add(program.getTechnologyId());
                        } else if (hasCinemaFilter) {
                            filter.getPossibleCinemas().add(program.getCenterId());
                        } else if (hasDateFilter) {
                            filter.getPossibleDates().add(CommonUtils.getDateString(program.getDateTime()));
                        } else if (hasTimeFilter) {
                            // only for future times
                            if (program.getDateTime().after(now)) {
                                filter.getPossibleTimes().add(CommonUtils.getTimeString(program.getDateTime()));
                            }
                        } else if (hasVersionTypeFilter && program.getOriginalVersionType() != null && !program.getOriginalVersionType().isEmpty()) {
                            filter.getPossibleVersionTypes().add(program.getOriginalVersionType());
                        }
                    }
                }
            }

            // Sorted by title, since the hash map gives no useful order.
            moviesList = new ArrayList<>(movies.values());

            Collections.sort(moviesList, new Comparator<Movie>() {
                @Override
                public int compare(Movie movie, Movie movie2) {
                    return movie.getTitle().compareTo(movie2.getTitle());
                }
            });
        }

        return moviesList;
    }

    /**
     * Recomputes the fragment's possible sets by the same rules as getFilteredMovies, without
     * building a movie list or touching any Movie's programs. One difference: programs of unknown
     * movies still add their values here. The two copies must be changed together to stay
     * consistent.
     */
    public void updateFilter(String fragment) {
        if (programList == null || movieList == null) {
            Log.w(TAG, "program or movie list is empty!");
        } else {
            Filter filter = getFilter(fragment);

            filter.getPossibleCinemas().clear();
            filter.getPossibleMovies().clear();
            filter.getPossibleTechnologies().clear();
            filter.getPossibleDates().clear();
            filter.getPossibleTimes().clear();
            filter.getPossibleVersionTypes().clear();
            filter.getPossiblePrograms().clear();

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            for (Program program : programList.values()) {
                int filterCount = 0;
                boolean hasCinemaFilter = false;
                boolean hasMovieFilter = false;
                boolean hasTechnologyFilter = false;
                boolean hasVersionTypeFilter = false;
                boolean hasDateFilter = false;
                boolean hasTimeFilter = false;

                if (filter.getCinemaId() > 0) {
                    if (program.getCenterId() != filter.getCinemaId()) {
                        hasCinemaFilter = true;
                    }
                }

                if (filter.getMovieId() > 0) {
                    if (program.getMainId() != filter.getMovieId()) {
                        hasMovieFilter = true;
                    }
                }

                if (filter.getTechnologyId() > 0) {
                    if (program.getTechnologyId() != filter.getTechnologyId()) {
                        hasTechnologyFilter = true;
                    }
                }

                if (filter.getVersionType() != null && program.getOriginalVersionType() == null) {
                    hasVersionTypeFilter = true;
                } else if (filter.getVersionType() != null) {
                    if (!program.getOriginalVersionType().equals(filter.getVersionType())) {
                        hasVersionTypeFilter = true;
                    }
                }

                if (filter.getDate() != null) {
                    if (program.getDateTime().get(Calendar.YEAR) != filter.getDate().get(Calendar.YEAR)
                            || program.getDateTime().get(Calendar.MONTH) != filter.getDate().get(Calendar.MONTH)
                            || program.getDateTime().get(Calendar.DAY_OF_MONTH) != filter.getDate().get(Calendar.DAY_OF_MONTH)) {
                        hasDateFilter = true;
                    }
                }

                if (filter.getTime() != null) {
                    if (program.getDateTime().get(Calendar.HOUR_OF_DAY) != filter.getTime().get(Calendar.HOUR_OF_DAY)
                            || program.getDateTime().get(Calendar.MINUTE) != filter.getTime().get(Calendar.MINUTE)) {
                        hasTimeFilter = true;
                    }
                }

                // count the filters this program does not match; programs missing more than one are ignored
                if (hasCinemaFilter) {
                    ++filterCount;
                }

                if (hasMovieFilter) {
                    ++filterCount;
                }

                if (hasTechnologyFilter) {
                    ++filterCount;
                }

                if (hasVersionTypeFilter) {
                    ++filterCount;
                }

                if (hasDateFilter) {
                    ++filterCount;
                }

                if (hasTimeFilter) {
                    ++filterCount;
                }

                if (filterCount <= 1) {
                    if (filterCount == 0) {
                        // it matches all active filters...
                        filter.getPossibleCinemas().add(program.getCenterId());
                        filter.getPossibleMovies().add(program.getMainId());
                        filter.getPossibleTechnologies().add(program.getTechnologyId());

                        if (program.getOriginalVersionType() != null && !program.getOriginalVersionType().isEmpty()) {
                            filter.getPossibleVersionTypes().add(program.getOriginalVersionType());
                        }

                        filter.getPossibleDates().add(CommonUtils.getDateString(program.getDateTime()));

                        if (program.getDateTime().after(now)) {
                            filter.getPossibleTimes().add(CommonUtils.getTimeString(program.getDateTime()));
                            filter.getPossiblePrograms().add(program);
                        }
                    } else {
                        // exactly one filter does not match: offer this program's value for that filter
                        if (hasMovieFilter) {
                            filter.getPossibleMovies().add(program.getMainId());
                        } else if (hasTechnologyFilter) {
                            filter.getPossibleTechnologies().add(program.getTechnologyId());
                        } else if (hasCinemaFilter) {
                            filter.getPossibleCinemas().add(program.getCenterId());
                        } else if (hasDateFilter) {
                            filter.getPossibleDates().add(CommonUtils.getDateString(program.getDateTime()));
                        } else if (hasTimeFilter) {
                            // only for future times
                            if (program.getDateTime().after(now)) {
                                filter.getPossibleTimes().add(CommonUtils.getTimeString(program.getDateTime()));
                            }
                        } else if (hasVersionTypeFilter && program.getOriginalVersionType() != null && !program.getOriginalVersionType().isEmpty()) {
                            filter.getPossibleVersionTypes().add(program.getOriginalVersionType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects each loaded movie named by the event's center infos for the cinema, or for all
     * cinemas when cinemaId is 0; the map drops duplicate movies and the list order follows the
     * map. The event must be loaded.
     */
    public List<Movie> getMoviesForEventAndCinema(long eventId, long cinemaId) {
        HashMap<Long, Movie> movies = new HashMap<>();
        Event event = eventList.get(eventId);

        for (CenterInfo centerInfo : event.getCenterInfos()) {
            if ((cinemaId == 0 || centerInfo.getCenterId() == cinemaId) && movieList.get(centerInfo.getMovieId()) != null) {
                movies.put(centerInfo.getMovieId(), movieList.get(centerInfo.getMovieId()));
            }
        }

        return new ArrayList<>(movies.values());
    }

    /**
     * True as soon as one center info names a movie, that is, has a movie id other than 0; the
     * event must be loaded.
     */
    public boolean hasEventPrograms(long eventId) {
        Event event = eventList.get(eventId);

        for (CenterInfo centerInfo : event.getCenterInfos()) {
            if (centerInfo.getMovieId() != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds programs in three steps: first the programs the event names for exactly this cinema
     * and movie; if none, it checks whether the event names programs for this cinema or this movie
     * at all, and returns nothing if it does; only when it names none does it fall back to every
     * loaded program for the cinema and movie within the event's dates. E.g. an event without any
     * program ids falls through to the date-range scan.
     */
    public List<Program> getProgramsForEventAndMovieAndCinema(long eventId, long movieId, long cinemaId) {
        Event event = eventList.get(eventId);

        List<Program> programs = new ArrayList<>();

        // first check if we have programs for that event and center and movie...
        boolean foundPrograms = false;

        for (CenterInfo centerInfo : event.getCenterInfos()) {
            // A positive program id alone is not enough; the key must also exist in programList
            // for this cinema.
            if (centerInfo.getProgramId() > 0  && programList.containsKey(getProgramKey(centerInfo.getProgramId(), cinemaId))
                    && centerInfo.getCenterId() == cinemaId && centerInfo.getMovieId() == movieId) {
                programs.add(programList.get(getProgramKey(centerInfo.getProgramId(), cinemaId)));
                foundPrograms = true;
            }
        }

        if (!foundPrograms) {
            // check if we have programs for the center or movie (cinemaId or movieId)
            // but if not add all programs...

            boolean addAllPrograms = true;

            for (CenterInfo centerInfo : event.getCenterInfos()) {
                if (centerInfo.getCenterId() == cinemaId || centerInfo.getMovieId() == movieId) {
                    if (centerInfo.getProgramId() > 0) {
                        addAllPrograms = false;

                        break;
                    }
                }
            }

            if (addAllPrograms) {
                // add all program for cinemaId and movieId
                for (Program p : programList.values()) {
                    // Both ends of the range are inclusive, and the event's start and end dates
                    // must be set.
                    if (p.getCenterId() == cinemaId && p.getMainId() == movieId) {
                        // limit the programs to the event's start and end date
                        if (!p.getDateTime().before(event.getStartDate()) && !p.getDateTime().after(event.getEndDate())) {
                            programs.add(p);
                        }
                    }
                }
            }
        }

        return programs;
    }

    /**
     * Uses the set left by getFilteredMovies or updateFilter, falling back to every known version
     * type when it is empty.
     */
    public HashSet<String> getPossibleVersionTypes(String fragment) {
        Filter filter = getFilter(fragment);

        return filter.getPossibleVersionTypes().isEmpty() ? getAllPossibleVersionTypes() : filter.getPossibleVersionTypes();
    }

    /**
     * Built on first call from the non-empty version types of the loaded programs, then reused as
     * is.
     */
    public HashSet<String> getAllPossibleVersionTypes() {
        if (allPossibleVersionTypes == null) {
            allPossibleVersionTypes = new HashSet<>();

            // the program list may not be loaded yet
            if (programList != null) {
                for(Program p : programList.values()) {
                    if (p.getOriginalVersionType() != null && !p.getOriginalVersionType().isEmpty()) {
                        allPossibleVersionTypes.add(p.getOriginalVersionType());
                    }
                }
            }
        }

        return allPossibleVersionTypes;
    }

    /**
     * Looks up the movie's fsk id for the cinema's state in getStateFsks and turns it into text
     * with fskList. With cinemaId above zero, both ids must be loaded; with 0 the user's center is
     * used instead, and null comes back when there is no user, movie or cinema. Null also when any
     * of the three lists is not loaded.
     */
    public String getFskForMovieAndCinema(long movieId, long cinemaId) {
        String fsk = null;

        if (fskList != null && movieList != null && cinemaList != null) {
            if (cinemaId > 0) {
                Movie movie = movieList.get(movieId);
                Cinema cinema = cinemaList.get(cinemaId);
                fsk = fskList.get(movie.getStateFsks().get(cinema.getStateId()));
            } else {
                User user = UserManager.getInstance().getUser();

                if (user != null && user.getCenterId() > 0) {
                    Movie movie = movieList.get(movieId);

                    if (movie != null) {
                        Cinema cinema = cinemaList.get(user.getCenterId());

                        if (cinema != null) {
                            fsk = fskList.get(movie.getStateFsks().get(cinema.getStateId()));
                        }
                    }
                }
            }
        }

        return fsk;
    }

    public String getStateForId(String id) {
        return (stateList == null) ? null : stateList.get(id);
    }

    public String getFSKForId(long id) {
        return (fskList == null) ? null : fskList.get(id);
    }

    /**
     * With a non-empty possible set, a fresh list of the loaded cinemas in that set is built with
     * the current favorite first and the rest by name.
     */
    public List<Cinema> getPossibleCinemas(String fragment) {
        List<Cinema> cinemas;

        if (cinemaList == null) {
            cinemas = new ArrayList<>();
        } else {
            Filter filter = getFilter(fragment);

            // An empty possible set falls back to the shared full list, the same object getCinemas
            // returns.
            if (filter.getPossibleCinemas().isEmpty()) {
                cinemas = getAllPossibleCinemas();
            } else {
                LinkedList<Cinema> tmpCinemas = new LinkedList<>();
                cinemas = tmpCinemas;

                Cinema favoriteCinema = null;
                User user = UserManager.getInstance().getUser();

                for (Cinema cinema : cinemaList.values()) {
                    if (!filter.getPossibleCinemas().contains(cinema.getCenterId())) {
                        continue;
                    }

                    // Here the user is fetched once before the loop, and the favorite is pulled
                    // out only if it is in the possible set.
                    if (user != null && cinema.getCenterId() == user.getCenterId()) {
                        // marks the favorite cinema to be the first cinema
                        favoriteCinema = cinema;
                    } else {
                        tmpCinemas.add(cinema);
                    }
                }

                Collections.sort(tmpCinemas, new Comparator<Cinema>() {
                    @Override
                    public int compare(Cinema cinema1, Cinema cinema2) {
                        return cinema1.getName().compareTo(cinema2.getName());
                    }
                });

                if (favoriteCinema != null) {
                    tmpCinemas.addFirst(favoriteCinema);
                }
            }
        }

        return cinemas;
    }

    /**
     * Built once with the user's favorite cinema first and the rest by name; the favorite is the
     * one at build time, so a later change of user does not move it.
     */
    private List<Cinema> getAllPossibleCinemas() {
        List<Cinema> cinemas;

        if (cinemaList == null) {
            cinemas = new ArrayList<>();
        } else {
            if (allPossibleCinemas == null) {
                allPossibleCinemas = new LinkedList<>();
                Cinema favoriteCinema = null;

                for (Cinema cinema : cinemaList.values()) {
                    if (UserManager.getInstance().getUser() != null
                            && cinema.getCenterId() == UserManager.getInstance().getUser().getCenterId()) {
                        // marks the favorite cinema to be the first cinema
                        favoriteCinema = cinema;
                    } else {
                        allPossibleCinemas.add(cinema);
                    }
                }

                Collections.sort(allPossibleCinemas, new Comparator<Cinema>() {
                    @Override
                    public int compare(Cinema cinema1, Cinema cinema2) {
                        return cinema1.getName().compareTo(cinema2.getName());
                    }
                });

                if (favoriteCinema != null) {
                    allPossibleCinemas.addFirst(favoriteCinema);
                }
            }

            cinemas = allPossibleCinemas;
        }

        return cinemas;
    }

    /**
     * With no possible technologies recorded, the live technologyList map itself is returned;
     * otherwise a new map of the possible ids, where an id missing from technologyList maps to
     * null.
     */
    public HashMap<Long, String> getPossibleTechnologies(String fragment) {
        HashMap<Long, String> technologies;

        if (technologyList == null) {
            technologies = new HashMap<>();
        } else {
            Filter filter = getFilter(fragment);

            if (filter.getPossibleTechnologies().isEmpty()) {
                technologies = technologyList;
            } else {
                technologies = new HashMap<>();

                for (Long technologyId : filter.getPossibleTechnologies()) {
                    technologies.put(technologyId, technologyList.get(technologyId));
                }
            }
        }

        return technologies;
    }

    /**
     * Unlike most getPossible methods, an empty possible set gives an empty list rather than all
     * movies; otherwise the loaded movies for the possible ids, sorted by title.
     */
    public List<Movie> getPossibleMovies(String fragment) {
        List<Movie> movies;

        if (movieList == null) {
            movies = new ArrayList<>();
        } else {
            movies = new ArrayList<>();

            Filter filter = getFilter(fragment);

            if (!filter.getPossibleMovies().isEmpty()) {
                for (Long movieId : filter.getPossibleMovies()) {
                    if (movieList.get(movieId) != null) {
                        movies.add(movieList.get(movieId));
                    }
                }

                if (movies != null && !movies.isEmpty()) {
                    Collections.sort(movies, new Comparator<Movie>() {
                        @Override
                        public int compare(Movie movie, Movie movie2) {
                            return movie.getTitle().compareTo(movie2.getTitle());
                        }
                    });
                }
            }
        }

        return movies;
    }

    /**
     * Collects the distinct program days as date strings, turns them back into calendars, keeps
     * those not before exactly 24 hours ago and sorts them ascending. The list is rebuilt whenever
     * it is empty, so a call before the program loads does not stick.
     */
    private List<Calendar> getAllPossibleDates() {
        if (allPossibleDates == null || allPossibleDates.isEmpty()) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis());
            yesterday.add(Calendar.DAY_OF_MONTH, -1);


            HashSet<String> strings = new HashSet<>();

            if (programList != null) {
                for (Program p : programList.values()) {
                    strings.add(CommonUtils.getDateString(p.getDateTime()));
                }
            }

            allPossibleDates = new ArrayList<>();

            for (String date : strings) {
                Calendar dateCalendar = CommonUtils.getDateCalendar(date);

                if (!dateCalendar.before(yesterday)) {
                    allPossibleDates.add(dateCalendar);
                }
            }

            Collections.sort(allPossibleDates);
        }

        return allPossibleDates;
    }

    /**
     * Applies the same 24-hour cutoff to the fragment's possible date strings, or falls back to
     * all program dates when that set is empty.
     */
    public List<Calendar> getPossibleDates(String fragment) {
        Filter filter = getFilter(fragment);
        List<Calendar> dates;

        if (filter.getPossibleDates().isEmpty()) {
           dates = getAllPossibleDates();
        } else {
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis());
            yesterday.add(Calendar.DAY_OF_MONTH, -1);

            dates = new ArrayList<>();

            for(String s : filter.getPossibleDates()) {
                Calendar dateCalendar = CommonUtils.getDateCalendar(s);

                if (!dateCalendar.before(yesterday)) {
                    dates.add(dateCalendar);
                }
            }

            Collections.sort(dates);
        }

        return dates;
    }

    /**
     * Parses the fragment's possible time strings into calendars and sorts them; there is no
     * fallback, so an empty set gives an empty list.
     */
    public List<Calendar> getPossibleTimes(String fragment) {
        Filter filter = getFilter(fragment);
        List<Calendar> times;
        if (filter.getPossibleTimes().isEmpty()) {
           times = new ArrayList<>();
        } else {
            times = new ArrayList<>();

            for(String s : filter.getPossibleTimes()) {
                times.add(CommonUtils.getTimeCalendar(s));
            }

            Collections.sort(times);
        }

        return times;
    }

    /**
     * Requests a session; on success the parsed id is stored in sessionId before the listener
     * runs, and a null answer is reported as a failure.
     */
    public void initServiceLogin(final RequestListener<String> listener) {
        ServiceLoginRequest request = new ServiceLoginRequest();

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_SERVICE_LOGIN, -1, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                Log.i("Network", "service login response received");

                if (json == null) {
                    listener.onRequestFailure(new SpiceException("could not receive json"));
                } else {
                    ServiceLoginParser serviceLoginParser = new ServiceLoginParser();

                    sessionId = serviceLoginParser.parseServiceLogin(json);
                    Log.i(TAG, "received session id");

                    listener.onRequestSuccess(json);
                }

            }
        });
    }

    /**
     * Same login request as initServiceLogin but with a six-minute duration argument; the parsed
     * id goes through setPossibleNewSessionRelog, which also logs the user in again.
     */
    public void renewSessionWithServiceLogin(final RequestListener<String> listener) {
        ServiceLoginRequest request = new ServiceLoginRequest();

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_SERVICE_LOGIN, (6*DateUtils.MINUTE_IN_MILLIS), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                Log.i("Network", "service login response received");

                if (json == null) {
                    listener.onRequestFailure(new SpiceException("could not receive json"));
                } else {
                    ServiceLoginParser serviceLoginParser = new ServiceLoginParser();
                    setPossibleNewSessionRelog(serviceLoginParser.parseServiceLogin(json));

                    Log.i(TAG, "received session id renew");

                    listener.onRequestSuccess(json);
                }

            }
        });
    }

    /**
     * The new id is stored first, then UserManager is asked to log the user in again.
     */
    public void setPossibleNewSessionRelog(String newSession) {
        sessionId = newSession;
        UserManager.getInstance().loginUserAgain();
        Log.i(TAG, "relogin user");
        Log.i(TAG, "new Session set");

    }

    /**
     * Runs the startup chain: service login, then meta, then movies and cinemas side by side;
     * movies lead to the top list, cinemas to program and then events. The caller gets
     * success(true) once the top list is in, which does not wait for the cinema, program and event
     * branch, and a later failure there still calls onRequestFailure, so a listener can get
     * success and then failure. Any step that fails reports failure and stops its own branch.
     */
    public void doStartupRequest(boolean fromCache, final RequestListener<Boolean> listener) {

        final long t = System.currentTimeMillis();

        // Last step of the cinema branch: once events are loaded, only the elapsed time is logged.
        final RequestListener<String> defaultListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                Log.i(TAG, "startup in: " + (System.currentTimeMillis() - t));

            }
        };

        // Events start only after the program succeeds, because EventParser reads programList.
        final RequestListener<String> programListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                initEvents(defaultListener, fromCache);

            }
        };

        // Program follows cinemas, so both exist when events are parsed.
        final RequestListener<String> cinemaListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                initProgram(programListener, fromCache);

            }
        };

        // Success of the whole startup is reported from here.
        final RequestListener<String> topListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                listener.onRequestSuccess(true);

            }
        };

        // The top list reads movieList, so it waits for movies.
        final RequestListener<String> movieListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                initTopList(topListener, fromCache);

            }
        };

        final RequestListener<String> metaListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                // Movies need the meta tables, and cinemas need nothing loaded; after this the two
                // branches run on their own.
                initMovies(movieListener, fromCache);
                initCinemas(cinemaListener, fromCache);

            }
        };

        // Meta starts once the login has succeeded.
        RequestListener<String> serviceLoginListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                Log.e(TAG, "request failed!", e);

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String s) {

                initMeta(metaListener, fromCache);

                // A crash flag in the preferences triggers a session-id report whose outcome is
                // only logged.
                boolean didCrash = Config.getConfig().getBoolean("pref_did_crash", false);

                if (didCrash) {
                    Log.i(TAG, "app did crash last time, reporting session id");

                    // app had crashed, report session id
                    reportSessionId(new RequestListener<String>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {

                            Log.w(TAG, "reporting session id failed", spiceException);

                        }

                        @Override
                        public void onRequestSuccess(String s) {

                            Log.i(TAG, "reported session id");

                        }
                    });
                }

                // The flag is cleared at once with a synchronous commit, whether or not the report
                // succeeds.
                Config.getConfig().edit().putBoolean("pref_did_crash", false).commit();
            }
        };

        initServiceLogin(serviceLoginListener);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Asks for the status of the fragment's selected cinema and date.
     */
    public void getProgramStatus(String fragment, final RequestListener<ProgramStatusResult> listener) {
        Filter filter = getFilter(fragment);

        long centerId = filter.getCinemaId();
        Calendar date = filter.getDate();

        getProgramStatus(Long.valueOf(centerId), date, listener);
    }

    public void getProgramStatus(final Long centerId, final Calendar date, final RequestListener<ProgramStatusResult> listener) {

        // A zero center and a null date both fail with the same message, and a date more than 24
        // hours in the past fails too; nothing is requested in those cases.
        if (centerId == 0 || date == null) {
            listener.onRequestFailure(new SpiceException("date is null!"));
        } else {
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis());
            yesterday.add(Calendar.DAY_OF_MONTH, -1);

            if (date.getTimeInMillis() < yesterday.getTimeInMillis()) {
                listener.onRequestFailure(new SpiceException("date is in the past!"));
            } else {
                ProgramStatusRequest request = new ProgramStatusRequest(centerId, date);

                CommonUtils.executeRequestCached(spiceManager, request, Config.URL_PROGRAM, -1, new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {

                        listener.onRequestFailure(e);

                    }

                    @Override
                    public void onRequestSuccess(String json) {

                        if (json == null) {
                            listener.onRequestFailure(new SpiceException("program status is empty"));
                        } else {
                            StatusParser statusParser = new StatusParser();
                            ProgramStatusResult statusResult = statusParser.parseJSON(centerId, json);

                            listener.onRequestSuccess(statusResult);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the cinema's alert with a per-center cache key and hands over what AlertParser makes
     * of the answer.
     */
    public void getAlertForCinema(final Long centerId, final RequestListener<String> listener) {

            String url = SimpleRequest.getAlertForCinema(centerId);

            SimpleRequest request = new SimpleRequest(url);

            CommonUtils.executeRequestCached(spiceManager, request, Config.URL_CINEMA_ALERT + centerId, -1, new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException e) {

                    listener.onRequestFailure(e);

                }

                @Override
                public void onRequestSuccess(String json) {

                    listener.onRequestSuccess(AlertParser.parseAlertRequest(json));
                }
            });

    }

    /**
     * Like getAlertForCinema but for the program alert, with a one-hour duration argument.
     */
    public void getAlertForProgram(final Long centerId, final RequestListener<String> listener) {

        String url = SimpleRequest.getAlertForProgram(centerId);

        SimpleRequest request = new SimpleRequest(url);

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_PROGRAM_ALERT + centerId, DateUtils.HOUR_IN_MILLIS, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                listener.onRequestSuccess(AlertParser.parseProgramAlert(json));
            }
        });

    }

    /**
     * Zero ids give an empty ProgramStatusResult as success, not a failure. Otherwise the request
     * runs directly on the SpiceManager, without CommonUtils, and a null result becomes a failure;
     * eventList must be loaded.
     */
    public void getProgramStatus(final Long centerId, long eventId, final RequestListener<ProgramStatusResult> listener) {

        if (centerId == 0 || eventId == 0) {
            listener.onRequestSuccess(new ProgramStatusResult());
        } else {
            Event event = eventList.get(eventId);

            EventProgramStatusRequest request = new EventProgramStatusRequest(centerId, event);

            // NOTE no caching of this result
            spiceManager.execute(request, new RequestListener<ProgramStatusResult>() {
                @Override
                public void onRequestFailure(SpiceException e) {

                    listener.onRequestFailure(e);

                }

                @Override
                public void onRequestSuccess(ProgramStatusResult statusResult) {

                    if (statusResult == null) {
                        listener.onRequestFailure(new SpiceException("program status is empty"));
                    } else {
                        listener.onRequestSuccess(statusResult);
                    }
                }
            });
        }
    }

    /**
     * One answer holds both tickets and reservations; on success both maps are swapped for this
     * cinema's parse results and success(true) is reported, while a null answer fails and leaves
     * them as they were.
     */
    public void getTicketsAndReservations(final long cinemaId, final RequestListener<Boolean> listener) {
        TicketsReservationRequest request = new TicketsReservationRequest(cinemaId);

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_TICKETS_AND_RESERVATION + cinemaId, -1, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {

                listener.onRequestFailure(e);

            }

            @Override
            public void onRequestSuccess(String json) {

                if (json == null) {
                    listener.onRequestFailure(new SpiceException("json is emty"));
                } else {
                    ReservationParser reservationParser = new ReservationParser();
                    reservations.clear();
                    reservations = reservationParser.parseJSON(json, cinemaId);

                    TicketParser ticketParser = new TicketParser();
                    tickets.clear();
                    tickets = ticketParser.parseJSON(json, cinemaId);

                    listener.onRequestSuccess(true);
                }
            }
        });
    }

    /**
     * The cinema must be loaded. Cinemas with isVista set take the two-step path in
     * deleteReservationVista, others send one simple delete request; both report
     * parseSimpleRequest's boolean.
     */
    public void deleteReservation(final long cinemaId, final long reservationId, final RequestListener<Boolean> listener) {

        Cinema cinema = DataStore.getInstance().getCinemaWithId(cinemaId);
        if (cinema.isVista()) {
            // The delete result reaches the caller through the RequestListener given here; the
            // Observable's value is ignored, and its error path carries only failures of the
            // session call or its parsing.
            deleteReservationVista(cinemaId, reservationId, new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    listener.onRequestFailure(e);
                }

                @Override
                public void onRequestSuccess(String json) {
                    listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(json));
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<String>() {
                                @Override
                                public void accept(String message) throws Exception {
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    listener.onRequestFailure(new SpiceException(throwable));
                                }
                            });

        } else {
            String url = SimpleRequest.getDeleteReservationUrl(cinemaId, reservationId);

            SimpleRequest request = new SimpleRequest(url);

            // This path uses URL_WATCHLIST_REMOVE as its cache key, as the two-step path does.
            CommonUtils.executeRequestCached(spiceManager, request, Config.URL_WATCHLIST_REMOVE, -1, new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    listener.onRequestFailure(e);
                }

                @Override
                public void onRequestSuccess(String json) {
                    listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(json));
                }
            });
        }

    }

    /**
     * Builds a lazy chain that does nothing until subscribed: the first step makes a blocking
     * OkHttp call for a ticketing session, and the second reads sessionId from its JSON (or uses
     * an empty string), builds the delete URL from the cinema and reservation ids plus both
     * session ids, and posts it through the SpiceManager. That step returns an empty string at
     * once; the delete result comes only through the listener.
     */
    private Observable<String> deleteReservationVista(final long cinemaId, final long reservationId, final RequestListener<String> listener) {
        final Request sessionRequest = new Request.Builder().url(SimpleRequest.getTicketingSession()).build();
        return Observable.just(cinemaId).map(new Function<Long, Response>() {
            @Override
            public Response apply(Long aLong) throws Exception {
                return mOkHttpClient.newCall(sessionRequest).execute();
            }
        })
                .map(new Function<Response, String>() {
                    @Override
                    public String apply(final Response response) throws Exception {

                        String vistaUrl = String.format(Config.URL_DELETE_RESERVATION_VISTA, cinemaId, reservationId);
                        // The response body can be read only once, so its text is consumed here in
                        // one go.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String vistaSessionId = "";
                        if (jsonObject.has("sessionId")) {
                            vistaSessionId = (String) jsonObject.get("sessionId");
                        }

                        // getInstance() is this same singleton, so this is the app session id,
                        // sent as SID next to the ticketing session id.
                        vistaUrl = vistaUrl + "?SID=" + DataStore.getInstance().sessionId + "&sessionid=" + vistaSessionId;

                        SimplePostRequest deleteRequest = new SimplePostRequest(vistaUrl);

                        CommonUtils.executeRequestCached(spiceManager, deleteRequest, Config.URL_WATCHLIST_REMOVE, -1, new RequestListener<String>() {
                            @Override
                            public void onRequestFailure(SpiceException e) {

                                listener.onRequestFailure(e);

                            }

                            @Override
                            public void onRequestSuccess(String json) {

                                listener.onRequestSuccess(json);
                            }
                        });

                        return "";
                    }

                });
    }


    /**
     * Submits the star rating and reports parseSimpleRequest's boolean for the answer.
     */
    public void addReview(long movieId, int numberOfStars, final RequestListener<Boolean> listener) {
        String url = SimpleRequest.getAddReviewUrl(movieId, numberOfStars);

        SimpleRequest request = new SimpleRequest(url);

        CommonUtils.executeRequestCached(spiceManager, request, Config.URL_ADD_REVIEW, -1, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                listener.onRequestFailure(e);
            }

            @Override
            public void onRequestSuccess(String json) {

                listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(json));
            }
        });
    }

    /**
     * Uses the request URL itself as the cache key, so each movie's reviews are stored apart;
     * reports whether the answer holds a review by the given user id.
     */
    public void getReviewForMovieAndUser(long movieId, final String userID, final RequestListener<Boolean> listener) {
        String url = SimpleRequest.getReviewsForMovie(movieId);
        SimpleRequest request = new SimpleRequest(url);

        CommonUtils.executeRequestCached(spiceManager, request, url, -1, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                listener.onRequestFailure(e);
            }

            @Override
            public void onRequestSuccess(String json) {

                boolean result = ReviewsForMovieParser.parseUserIDFromReview(json, userID);
                listener.onRequestSuccess(result);
            }
        });
    }

    /**
     * Returns technology names for a movie: its own technology ids when it has any, otherwise the
     * technologies of its loaded programs, plus the name stored under id 13 when a program has
     * isdBox set. The movie, program and technology lists must be loaded, and an id without a name
     * adds null.
     */
    public HashSet<String> getTechnologiesForMovie(long movieID) {
        HashSet<String> availableTechnologiesForMovie = new HashSet<>();
        Movie movie = movieList.get(movieID);

        // check movie technologies...
        if (movie.getTechnologies().isEmpty()) {
            for (Program p : programList.values()) {
                if (p.getMainId() == movieID) {
                    availableTechnologiesForMovie.add(technologyList.get(p.getTechnologyId()));
                    if (p.isdBox()) {
                        availableTechnologiesForMovie.add(technologyList.get(13L));
                    }
                }
            }
        } else {
            for (long technologyId : movie.getTechnologies()) {
                availableTechnologiesForMovie.add(technologyList.get(technologyId));
            }
        }

        return availableTechnologiesForMovie;
    }

    /**
     * Collects the version types of the movie's programs; a program without one adds null to the
     * set, and an unloaded program list gives an empty set.
     */
    public HashSet<String> getVersionsForMovie(long movieID) {
        HashSet<String> availableVersionsForMovie = new HashSet<>();

        // the program list may not be loaded yet
        if (programList != null) {
            for(Program p : programList.values()) {
                if (p.getMainId() == movieID) {
                    availableVersionsForMovie.add(p.getOriginalVersionType());
                }
            }
        }

        return availableVersionsForMovie;
    }

    /**
     * Together with setLatitude; leaving both at zero makes getCinemasNearby fall back to name
     * order.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Needs programList loaded; null for an unknown pair.
     */
    public Program getProgramByID(long programID, long cinemaID) {
        return programList.get(DataStore.getProgramKey(programID, cinemaID));
    }

    /**
     * Returns the live map, null before events load; a reload assigns a new map, so a held
     * reference keeps the old data.
     */
    public HashMap<Long, Event> getEventList() {
        return eventList;
    }

    /**
     * Same as getEventList for movies; the Movie objects are shared, and getFilteredMovies
     * rewrites their program lists.
     */
    public HashMap<Long, Movie> getMovieList() {
        return movieList;
    }
}
