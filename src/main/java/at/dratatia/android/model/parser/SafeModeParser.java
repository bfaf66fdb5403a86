/*
 * Reads two server flags from a JSON response. "safemode" is mapped through SafeMode.fromInt, and
 * "no_ticketing" counts as true only when it equals 1.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.model.SafeMode;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeModeParser {
    private static final String TAG = SafeModeParser.class.getSimpleName();

    /**
     * Malformed JSON, a missing "safemode" key and a null-pointer error all return SafeMode.ERROR.
     */
    public static SafeMode parseSafeModeRequest(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            if (obj != null && obj.has("safemode")) {
                return SafeMode.fromInt(obj.getInt("safemode"));
            }

        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);
            return SafeMode.ERROR;

        } catch (NullPointerException e) {
            Log.e(TAG, "nullpointer", e);
            return SafeMode.ERROR;
        }

        return SafeMode.ERROR;
    }

    public static boolean parseNoTicketingRequest(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            if (obj != null && obj.has("no_ticketing")) {
                // getInt also accepts numeric strings, so 1 and "1" both give true, while 0, 2 or
                // a missing key give false.
                return obj.getInt("no_ticketing") == 1;
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "nullpointer", e);
        }

        return false;
    }
}
