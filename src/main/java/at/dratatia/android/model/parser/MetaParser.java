/*
 * Parses four lookup lists from JSON into maps: genres, technologies and fsk map a numeric id to a
 * name, while states map a string id to a name. Each method reads one top-level array of objects
 * with id and name, puts each pair into a fresh map and returns that map. A missing top-level key
 * yields an empty map, and JSONExceptions are printed rather than thrown.
 */
package at.dratatia.android.model.parser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaParser {

    /**
     * Each element needs both id and name; if one lacks either, the loop stops with a
     * JSONException and the genres added so far are returned, so a failure at the third element
     * leaves two entries.
     */
    public HashMap<Long, String> parseGenresJSON(final String json) {
        HashMap<Long, String> genres = new HashMap<>();
        JSONObject genreListJSON;
        JSONArray genresJSON;
        try {
            genreListJSON = new JSONObject(json);
            if (genreListJSON.has("genres")) {
                genresJSON = genreListJSON.getJSONArray("genres");
                for (int i = 0; i < genresJSON.length(); i++) {
                    JSONObject genreJSON = genresJSON.getJSONObject(i);
                    long id = genreJSON.getLong("id");
                    String genreName = genreJSON.getString("name");

                    // A repeated id overwrites the earlier name, so the last occurrence wins.
                    genres.put(id, genreName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return genres;
    }

    public HashMap<Long, String> parseTechnologiesJSON(final String json) {
        JSONObject technologiesListJSON;
        JSONArray technologiesJSON;
        HashMap<Long, String> technologyHashMap = new HashMap<>();
        try {
            technologiesListJSON = new JSONObject(json);
            if (technologiesListJSON.has("technologies")) {
                technologiesJSON = technologiesListJSON.getJSONArray("technologies");
                for (int i = 0; i < technologiesJSON.length(); i++) {
                    JSONObject technologyJSON = technologiesJSON.getJSONObject(i);
                    // The id is boxed here as Long, while the other methods keep a primitive long
                    // until put boxes it; the resulting map is the same.
                    Long id = technologyJSON.getLong("id");
                    String technologyName = technologyJSON.getString("name");

                    technologyHashMap.put(id, technologyName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return technologyHashMap;
    }

    public HashMap<Long, String> parseFskJSON(final String json) {
        HashMap<Long, String> fskHashMap = new HashMap<>();
        JSONObject fskListJSON;
        JSONArray fskArrayJSON;
        try {
            fskListJSON = new JSONObject(json);
            if (fskListJSON.has("fsk")) {
                fskArrayJSON = fskListJSON.getJSONArray("fsk");
                for (int i = 0; i < fskArrayJSON.length(); i++) {

                    JSONObject fskJSON = fskArrayJSON.getJSONObject(i);
                    long id = fskJSON.getLong("id");
                    String fsk = fskJSON.getString("name");

                    fskHashMap.put(id, fsk);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fskHashMap;
    }

    public HashMap<String, String> parseStatesJSON(final String json) {
        HashMap<String, String> states = new HashMap<>();
        JSONObject stateListJSON;
        JSONArray statesJSON;
        try {
            stateListJSON = new JSONObject(json);
            if (stateListJSON.has("states")) {
                statesJSON = stateListJSON.getJSONArray("states");
                for (int i = 0; i < statesJSON.length(); i++) {
                    JSONObject stateJSON = statesJSON.getJSONObject(i);
                    // Unlike the other three lists, state ids are read and used as keys as
                    // strings.
                    String id = stateJSON.getString("id");
                    String state = stateJSON.getString("name");

                    states.put(id, state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return states;
    }
}
