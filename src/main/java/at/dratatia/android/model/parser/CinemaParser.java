/*
 * Turns a JSON cinema list into a map of Cinema objects keyed by center id. parseJSON walks the
 * centerList array and hands each element to parseCinema, which copies every field that is present
 * and leaves absent ones at the Cinema defaults. Parse failures and NullPointerExceptions are
 * logged rather than thrown, so callers always get a map back, possibly empty or partial.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.Cinema;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaParser {

    private static final String TAG = CinemaParser.class.getSimpleName();

    /**
     * Returns an empty map when centerList is absent. A failure on one element stops the loop but
     * keeps the cinemas added before it; for example, with three centers and a broken second one,
     * the map holds only the first.
     */
    public HashMap<Long, Cinema> parseJSON(final String json) {
        HashMap<Long, Cinema> tempCinemas = new HashMap<>();
        JSONObject cinemaListJSON;
        JSONArray centerListJSON;
        try {
            cinemaListJSON = new JSONObject(json);
            if (cinemaListJSON.has("centerList")) {
                centerListJSON = cinemaListJSON.getJSONArray("centerList");
                for (int i = 0; i < centerListJSON.length(); i++) {
                    JSONObject centerJSON = centerListJSON.getJSONObject(i);
                    Cinema cinema = parseCinema(centerJSON);
                    // Entries with the same centerId overwrite each other, so the last one in the
                    // array wins.
                    tempCinemas.put(cinema.getCenterId(), cinema);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse cinemas", e);
        } catch (NullPointerException npe) {
            Log.e(TAG, "could not parse cinemas", npe);
        }
        return tempCinemas;
    }

    /**
     * Each key is optional, but a present value that cannot be read as the requested type throws
     * JSONException, which aborts the whole list in parseJSON.
     */
    private Cinema parseCinema(final JSONObject centerJSON) throws JSONException {
        Cinema cinema = new Cinema();
        if (centerJSON.has("centerId")) {
            cinema.setCenterId(centerJSON.getInt("centerId"));
        }

        if (centerJSON.has("name")) {
            cinema.setName(centerJSON.getString("name"));
        }

        if (centerJSON.has("stateId")) {
            cinema.setStateId(centerJSON.getString("stateId"));
        }
        if (centerJSON.has("countryId")) {
            cinema.setCountryId(centerJSON.getString("countryId"));
        }
        if (centerJSON.has("languageId")) {
            cinema.setLanguageId(centerJSON.getString("languageId"));
        }
        if (centerJSON.has("street")) {
            cinema.setStreet(centerJSON.getString("street"));
        }
        if (centerJSON.has("postalCode")) {
            cinema.setPostalCode(centerJSON.getString("postalCode"));
        }
        if (centerJSON.has("city")) {
            cinema.setCity(centerJSON.getString("city"));
        }
        if (centerJSON.has("phone")) {
            cinema.setPhone(centerJSON.getString("phone"));
        }
        // The image value is passed through CommonUtils.buildUrl before it is stored, while the
        // other string fields are stored as read.
        if (centerJSON.has("image")) {
            cinema.setImage(CommonUtils.buildUrl(centerJSON.getString("image")));
        }
        if (centerJSON.has("latitude")) {
            cinema.setLatitude(centerJSON.getDouble("latitude"));
        }
        if (centerJSON.has("longitude")) {
            cinema.setLongitude(centerJSON.getDouble("longitude"));
        }
        if (centerJSON.has("openingHours")) {
            cinema.setOpeningHours(centerJSON.getString("openingHours"));
        }
        if (centerJSON.has("journey")) {
            cinema.setJourney(centerJSON.getString("journey"));
        }
        if (centerJSON.has("parking")) {
            cinema.setParking(centerJSON.getString("parking"));
        }
        if (centerJSON.has("isVista")) {
            cinema.setVista(centerJSON.getBoolean("isVista"));
        }
        return cinema;

    }
}
