/*
 * Pulls a single message string out of a JSON response: parseAlertRequest reads the alert key and
 * parseProgramAlert reads the infoText key. Both return null when the key is missing, when the
 * text is not valid JSON or when a NullPointerException occurs, and they log the last two cases
 * instead of throwing.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertParser {
    private static final String TAG = AlertParser.class.getSimpleName();

    public static String parseAlertRequest(String jsonStr) {
        String alert = null;
        try {
            JSONObject responseJSON = new JSONObject(jsonStr);
            if (responseJSON != null && responseJSON.has("alert")) {
                alert = responseJSON.getString("alert");
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "nullpointer", e);
        }
        return alert;
    }

    /**
     * Works the same way as parseAlertRequest; for example, {"infoText":"x"} gives x, while
     * {"alert":"x"} gives null.
     */
    public static String parseProgramAlert(String jsonStr) {
        String alert = null;
        try {
            JSONObject responseJSON = new JSONObject(jsonStr);
            if (responseJSON != null && responseJSON.has("infoText")) {
                alert = responseJSON.getString("infoText");
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "nullpointer", e);
        }
        return alert;
    }
}
