/*
 * Reads the "appStart" flag of a JSON response into a NewAppAlert. A missing key, malformed JSON
 * or a null-pointer error all give NewAppAlert(true), so a false alert is only produced when the
 * response explicitly says false.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.model.NewAppAlert;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAppAlertParser {
    private static final String TAG = NewAppAlertParser.class.getSimpleName();

    public static NewAppAlert parseNewAppAlertRequest(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            if (obj != null && obj.has("appStart")) {
                return new NewAppAlert(obj.getBoolean("appStart"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);
            return new NewAppAlert(true);

        } catch (NullPointerException e) {
            Log.e(TAG, "nullpointer", e);
            return new NewAppAlert(true);
        }

        return new NewAppAlert(true);
    }
}
