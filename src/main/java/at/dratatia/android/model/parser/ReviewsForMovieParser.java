/*
 * Checks whether a given user id appears in the "reviews" object's "UsersRated" array of a JSON
 * response.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsForMovieParser {
    private static final String TAG = ReviewsForMovieParser.class.getSimpleName();


    /**
     * Returns true on the first exact match. It returns false when the id is absent, when
     * "reviews" or "UsersRated" is missing, or on any JSON or null-pointer error.
     */
    public static boolean parseUserIDFromReview(String json, String userID) {
        try {
            JSONObject obj = new JSONObject(json);

            if (obj != null && obj.has("reviews")) {
                JSONObject reviewObject = obj.getJSONObject("reviews");

                if(reviewObject.has("UsersRated")){
                    JSONArray userIDs = reviewObject.getJSONArray("UsersRated");

                    for(int i = 0; i< userIDs.length();i++){
                        // The comparison is case-sensitive. getString turns a numeric entry into
                        // its text, so 42 matches the id "42".
                        if(userIDs.getString(i).equals(userID)){
                            return  true;
                        }
                    }

                    return  false;

                }

            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse json", e);

        } catch (NullPointerException e) {
            Log.e(TAG, "null pointer exception", e);
        }

        return false;
    }


}
