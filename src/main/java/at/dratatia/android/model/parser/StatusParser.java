/*
 * Builds a ProgramStatusResult that maps program ids to colour strings taken from the "prgStatus"
 * object of a JSON response.
 */
package at.dratatia.android.model.parser;

import at.dratatia.android.model.ProgramStatusResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser {
    public ProgramStatusResult parseJSON(long centerId, String json) {
        ProgramStatusResult result = new ProgramStatusResult();

        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("prgStatus")) {
                JSONObject prgStatus = obj.getJSONObject("prgStatus");
                // An empty "prgStatus" object yields null. A missing key or malformed JSON instead
                // yields an empty result, so callers must handle both.
                if (prgStatus == null || prgStatus.names() == null) {
                    result = null;
                } else {
                    JSONArray programKeys = prgStatus.names();

                    for (int i = 0; i < programKeys.length(); i++) {
                        String programIdUnformatted = programKeys.getString(i);
                        String color = prgStatus.getString(programIdUnformatted);
                        // The text after the first '_' in the key is the program id, so "12_345"
                        // gives 345. A key without '_' is parsed whole, and a non-numeric key
                        // throws NumberFormatException, which is not caught here.
                        long programId = Long.parseLong(programIdUnformatted.substring(programIdUnformatted.indexOf("_") + 1));
                        result.getStatus().put(programId, color);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
