/*
 * Builds endpoint URLs from Config base addresses and runs a RoboSpice request that fetches
 * whatever URL it was constructed with. Callers pick a static helper, pass its result to the
 * constructor and execute the request, and loadDataFromNetwork returns the raw response string.
 * Most helpers append the current session id from the DataStore singleton as SID. That id is read
 * when the URL is built, so a URL built before a new login keeps the old id.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.User;

import com.octo.android.robospice.request.SpiceRequest;

public class SimpleRequest extends SpiceRequest<String> {

    /**
     * Final request target, fixed at construction, already holding all its query parameters.
     */
    private String url;

    public SimpleRequest(String url) {
        super(String.class);
        this.url = url;
    }

    /**
     * Uri.Builder keeps the parsed base address and appends each parameter with its value escaped,
     * so ids only need turning into text.
     */
    public static String getDeleteReservationUrl(long centerId, long resNumber) {
        Uri.Builder builder = Uri.parse(Config.URL_DELETE_RESERVATION).buildUpon();
        builder.appendQueryParameter("centerId", "" + centerId);
        builder.appendQueryParameter("resNumber", "" + resNumber);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    /**
     * Watchlist add and remove share their endpoints with the event variants below; the key,
     * mainId or eventId, marks which kind of item is meant.
     */
    public static String getAddMovieToWatchlistUrl(long id) {
        Uri.Builder builder = Uri.parse(Config.URL_WATCHLIST_ADD).buildUpon();
        builder.appendQueryParameter("mainId", "" + id);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getDeleteMovieFromWatchlistUrl(long id) {
        Uri.Builder builder = Uri.parse(Config.URL_WATCHLIST_REMOVE).buildUpon();
        builder.appendQueryParameter("mainId", "" + id);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getAddEventToWatchlistUrl(long id) {
        Uri.Builder builder = Uri.parse(Config.URL_WATCHLIST_ADD).buildUpon();
        builder.appendQueryParameter("eventId", "" + id);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getDeleteEventFromWatchlistUrl(long id) {
        Uri.Builder builder = Uri.parse(Config.URL_WATCHLIST_REMOVE).buildUpon();
        builder.appendQueryParameter("eventId", "" + id);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    /**
     * The star count is sent as given, with no range check here.
     */
    public static String getAddReviewUrl(long mainId, int numberOfStars) {

        Uri.Builder builder = Uri.parse(Config.URL_ADD_REVIEW).buildUpon();
        builder.appendQueryParameter("mainId", "" + mainId);
        builder.appendQueryParameter("stars", "" + numberOfStars);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getReviewsForMovie(long movieID) {
        Uri.Builder builder = Uri.parse(Config.URL_GET_MOVIEREVIEW).buildUpon();
        builder.appendQueryParameter("mainId", "" + movieID);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getUpdateUserUrl(User user) {
        Uri.Builder builder = Uri.parse(Config.URL_UPDATE_USER).buildUpon();

        // Stays null until the first id so the list is joined without a leading comma; for
        // example, ids 3 and 7 give "3,7".
        String favoriteCinemas = null;
        for (Long cinemaId : user.getFavoriteCinemas()) {
            if (favoriteCinemas == null) {
                favoriteCinemas = "" + cinemaId;
            } else {
                favoriteCinemas += "," + cinemaId;
            }
        }

        // With no favorite cinemas the centers parameter is left out entirely rather than sent
        // empty.
        if (favoriteCinemas != null) {
            builder.appendQueryParameter("centers", favoriteCinemas);
        }

        // Booleans go out as the text true or false via String.valueOf.
        builder.appendQueryParameter("reminderServiceMail", String.valueOf(user.isReminderMail()));
        builder.appendQueryParameter("reminderServiceSms", String.valueOf(user.isReminderSms()));
        builder.appendQueryParameter("aboMail", String.valueOf(user.isAboMail()));
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());

        return builder.build().toString();
    }

    /**
     * Same update endpoint as getUpdateUserUrl, but sending only the facebookId and the session.
     */
    public static String getUpdateFacebookIdUrl(String facebookId) {
        Uri.Builder builder = Uri.parse(Config.URL_UPDATE_USER).buildUpon();
        builder.appendQueryParameter("facebookId", facebookId);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getReportSessionIdUrl() {
        Uri.Builder builder = Uri.parse(Config.URL_REPORT_SESSIONID).buildUpon();
        // Here the session id is the payload itself, under reportSession, and no SID parameter is
        // added.
        builder.appendQueryParameter("reportSession", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getAlertForCinema(Long cinemaId) {
        Uri.Builder builder = Uri.parse(Config.URL_CINEMA_ALERT).buildUpon();
        // cinemaId is a boxed Long, so a null id is concatenated as the text null.
        builder.appendQueryParameter("centerId", "" + cinemaId);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getAlertForProgram(long cinemaId) {
        Uri.Builder builder = Uri.parse(Config.URL_PROGRAM_ALERT).buildUpon();
        builder.appendQueryParameter("centerId", "" + cinemaId);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    /**
     * No session id is attached, so this URL can be built before any login.
     */
    public static String getSafemodeStatus() {
        Uri.Builder builder = Uri.parse(Config.URL_SAFEMODE).buildUpon();
        return builder.build().toString();
    }

    public static String getTicketingSession() {
        Uri.Builder builder = Uri.parse(Config.URL_TICKETING_SESSION_VISTA).buildUpon();
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        return builder.build().toString();
    }

    public static String getNewAppAlert() {
        // The address comes from the dratatia.appStatusUrl system property, with a built-in
        // default when it is unset; no session id is added.
        Uri.Builder builder = Uri.parse(System.getProperty("dratatia.appStatusUrl", "https://www.movie-theater.example/appstatus_me.json")).buildUpon();
        return builder.build().toString();
    }


    /**
     * RoboSpice calls this off the main thread, and the stored URL is used exactly as built.
     */
    @Override
    public String loadDataFromNetwork() throws Exception {
        Log.i("Network", url);
        String json = CommonUtils.getJSONForUrl(url);
        if (json != null) {
            Log.i("Network", json);
        }

        return json;
    }
}
