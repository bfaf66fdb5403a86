/*
 * Returns the boolean "success" field of a JSON response. A missing field, malformed JSON or a
 * null-pointer error counts as false.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRequestParser {
    private static final String TAG = SimpleRequestParser.class.getSimpleName();

    public static boolean parseSimpleRequest(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            if (obj != null && obj.has("success")) {
                // getBoolean also accepts the strings "true" and "false".
                return obj.getBoolean("success");
            }

        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);

        } catch (NullPointerException e) {
            Log.e(TAG, "nullpointer", e);
        }

        return false;
    }
}
