/*
 * Extracts the error message only when the response reports success as false; for example,
 * {"success":false,"error":"x"} gives x, while {"error":"x"} or a success of true gives null.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorParser {

    private static final String TAG = ErrorParser.class.getSimpleName();

    public static String parseErrorJSON(final String jsonStr) {
        JSONObject errorJSON;
        String error = null;
        try {
            errorJSON = new JSONObject(jsonStr);
            if (errorJSON.has("success") && !errorJSON.getBoolean("success")) {

                if (errorJSON.has("error")) {
                    error = errorJSON.getString("error");
                }
            }

        } catch (JSONException e) {
            // Invalid JSON and NullPointerExceptions are logged and yield null.
            Log.e(TAG, "could not parse error json", e);
        } catch (NullPointerException npe) {
            Log.e(TAG, "could not parse error json", npe);
        }
        return error;
    }
}
