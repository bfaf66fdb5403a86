/*
 * Extracts a session id from a login response and discards it when the response reports failure.
 */
package at.dratatia.android.model.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLoginParser {
    public String parseServiceLogin(String json) {
        String sessionId = null;

        try {
            JSONObject obj = new JSONObject(json);

            // get session id
            if (obj.has("SID")) {
                // keep only the value after the first '='
                sessionId = obj.getString("SID");
                // Keeps the text after the first '=', so "name=abc123" becomes "abc123". With no
                // '=', indexOf gives -1 and the whole string is kept.
                sessionId = sessionId.substring(sessionId.indexOf("=") + 1);
            }

            // check success
            if (obj.has("success")) {
                boolean success = obj.getBoolean("success");
                // A missing "success" keeps the id. If "success" is not a boolean, the exception
                // leaves the id already read in place.
                if (success == false) {
                    sessionId = null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sessionId;
    }
}
