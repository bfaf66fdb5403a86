/*
 * Reads the "topMovies" array of ids into a list in array order. A missing key gives an empty
 * list. Malformed JSON or a non-numeric entry stops reading and returns the ids collected up to
 * that point.
 */
package at.dratatia.android.model.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopParser {
    public List<Long> parseTopMoviesJSON(String json) {
        List<Long> topMovies = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("topMovies")) {
                JSONArray topMoviesJSON = obj.getJSONArray("topMovies");
                for (int i = 0; i < topMoviesJSON.length(); i++) {
                    // getLong also accepts numeric strings, so "7" and 7 both add 7.
                    topMovies.add(topMoviesJSON.getLong(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return topMovies;
    }
}
