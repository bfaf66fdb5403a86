/*
 * Extracts movie and event ids from watchlist JSON for the one user given at construction. Both
 * methods walk an array of objects and collect a numeric id from each. They treat the whole
 * response as foreign if any entry names a different userId.
 */
package at.dratatia.android.model.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistParser {

    private static final String TAG = WatchlistParser.class.getSimpleName();

    /**
     * Each entry's userId is compared against this id; entries with no userId key pass unchecked.
     */
    private String userId;

    public WatchlistParser(String userId) {
        this.userId = userId;
    }


    /**
     * Returns mainId values from the movies array, in array order; an absent movies key gives an
     * empty list. On a JSON error the trace is printed, and the ids collected before the error are
     * still returned.
     */
    public List<Long> parseMovieIds(String json) {
        ArrayList<Long> movieIds = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("movies")) {
                JSONArray movies = obj.getJSONArray("movies");
                for (int i = 0; i < movies.length(); i++) {
                    JSONObject movie = movies.getJSONObject(i);

                    // One entry owned by another user empties the list and stops the loop, so a
                    // mixed response yields no ids at all rather than a filtered subset.
                    if (movie.has("userId") && !movie.getString("userId").equals(userId)) {
                        movieIds = new ArrayList<>();
                        break;
                    }

                    if (movie.has("mainId"))
                        movieIds.add(movie.getLong("mainId"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return movieIds;
    }


    /**
     * Follows the same rules as parseMovieIds, but reads eventId from the events array.
     */
    public List<Long> parseEventIds(String json) {

        ArrayList<Long> eventIds = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("events")) {
                JSONArray events = obj.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);

                    if (event.has("userId") && !event.getString("userId").equals(userId)) {
                        eventIds = new ArrayList<>();
                        break;
                    }

                    if (event.has("eventId"))
                        eventIds.add(event.getLong("eventId"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventIds;
    }

}
