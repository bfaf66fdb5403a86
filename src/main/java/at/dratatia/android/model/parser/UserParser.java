/*
 * Turns JSON text from the login and user endpoints into User objects or a login flag.
 * isLoginSuccessful is static and reads only a top-level success flag. The two instance methods
 * map the same set of user fields: parseUserJSON reads them from a flat object, and
 * parseBackendUserJSON reads them from an object nested under user. Each method catches
 * JSONException and falls back to false or null, so callers must check the result rather than
 * expect an exception.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.model.User;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserParser {

    private static final String TAG = UserParser.class.getSimpleName();

    /**
     * Returns true only when the text parses and has a success key holding a boolean true. A
     * missing key, malformed text or a non-boolean value all give false, and a parse error is
     * logged.
     */
    public static boolean isLoginSuccessful(String json) {
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("success")) {
                success = obj.getBoolean("success");
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse login json", e);
        }

        return success;
    }


    /**
     * Returns a User built from a flat JSON object. It returns null when parsing fails, when
     * success is present and false, or when there is no userId key. The raw response is logged at
     * verbose level before parsing.
     */
    public User parseUserJSON(String json) {

        User result = null;
        User parsedUser = null;

        Log.v(TAG, json);

        try {
            JSONObject userJSON = new JSONObject(json);
            // An absent success key counts as success, so a bare user object is accepted; only an
            // explicit false rejects it.
            if (!userJSON.has("success") || userJSON.getBoolean("success")) {
                if (userJSON.has("userId")) {
                    parsedUser = new User();

                    if (userJSON.has("userId"))
                        parsedUser.setUserId(userJSON.getString("userId"));

                    if (userJSON.has("nickname"))
                        parsedUser.setNickname(userJSON.getString("nickname"));

                    // The birthdate is read as a long and passed to Date, which treats it as
                    // milliseconds since the epoch; for example 86400000 is one day after the
                    // epoch.
                    if (userJSON.has("birthdate"))
                        parsedUser.setBirthdate(new Date(userJSON.getLong("birthdate")));

                    if (userJSON.has("email"))
                        parsedUser.setEmail(userJSON.getString("email"));

                    // Errors in the centers array are caught here, so a bad entry only stops the
                    // collecting of favorite cinemas. Ids already added stay, and the remaining
                    // fields are still read. Entries without centerId are skipped.
                    try {
                        if (userJSON.has("centers")) {
                            JSONArray centers = userJSON.getJSONArray("centers");

                            for (int i = 0; i < centers.length(); i++) {
                                JSONObject center = centers.getJSONObject(i);

                                if (center.has("centerId"))
                                    parsedUser.getFavoriteCinemas().add(center.getLong("centerId"));
                            }
                        }
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "centers not defined properly", e);
                    }

                    if (userJSON.has("firstname"))
                        parsedUser.setFirstname(userJSON.getString("firstname"));

                    if (userJSON.has("lastname"))
                        parsedUser.setLastname(userJSON.getString("lastname"));

                    // A JSON null read with getString comes back as the text null, so this check
                    // leaves the setting untouched for null values. Any other non-boolean value
                    // makes getBoolean throw, and the whole method then returns null.
                    if (userJSON.has("aboMail") && !userJSON.getString("aboMail").equals("null"))
                        parsedUser.setAboMail(userJSON.getBoolean("aboMail"));

                    if (userJSON.has("reminderServiceMail") && !userJSON.getString("reminderServiceMail").equals("null"))
                        parsedUser.setReminderMail(userJSON.getBoolean("reminderServiceMail"));

                    if (userJSON.has("reminderServiceSms") && !userJSON.getString("reminderServiceSms").equals("null"))
                        parsedUser.setReminderSms(userJSON.getBoolean("reminderServiceSms"));
                }

                result = parsedUser;
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "could not parse user json", e);
        }

        return result;
    }

    /**
     * Parses the envelope form, where success must be present and true and the user fields sit in
     * a nested user object. Any JSONException, including one inside centers, discards the partly
     * built user and returns null, unlike parseUserJSON. A success response without a user key
     * also yields null.
     */
    public User parseBackendUserJSON(String json) {

        User user = null;

        try {
            JSONObject resultJSON = new JSONObject(json);

            if (resultJSON.has("success") && resultJSON.getBoolean("success")) {
                if (resultJSON.has("user")) {
                    JSONObject userJSON = resultJSON.getJSONObject("user");

                    user = new User();

                    if (userJSON.has("userId"))
                        user.setUserId(userJSON.getString("userId"));

                    if (userJSON.has("nickname"))
                        user.setNickname(userJSON.getString("nickname"));

                    if (userJSON.has("birthdate"))
                        user.setBirthdate(new Date(userJSON.getLong("birthdate")));

                    if (userJSON.has("email"))
                        user.setEmail(userJSON.getString("email"));

                    if (userJSON.has("centers")) {
                        JSONArray centers = userJSON.getJSONArray("centers");

                        for (int i = 0; i < centers.length(); i++) {
                            JSONObject center = centers.getJSONObject(i);

                            if (center.has("centerId"))
                                user.getFavoriteCinemas().add(center.getLong("centerId"));
                        }
                    }

                    if (userJSON.has("firstname"))
                        user.setFirstname(userJSON.getString("firstname"));

                    if (userJSON.has("lastname"))
                        user.setLastname(userJSON.getString("lastname"));

                    if (userJSON.has("aboMail") && !userJSON.getString("aboMail").equals("null"))
                        user.setAboMail(userJSON.getBoolean("aboMail"));

                    if (userJSON.has("reminderServiceMail") && !userJSON.getString("reminderServiceMail").equals("null"))
                        user.setReminderMail(userJSON.getBoolean("reminderServiceMail"));

                    if (userJSON.has("reminderServiceSms") && !userJSON.getString("reminderServiceSms").equals("null"))
                        user.setReminderSms(userJSON.getBoolean("reminderServiceSms"));
                }
            }
        }
        catch (JSONException e) {
            user = null;
        }

        return user;
    }
}
