/*
 * Static helpers used across the app: formatting and parsing dates, times and ratings for the API
 * and the UI, MD5 hex digests, network access with cookie handling, distances between coordinates,
 * URL building and choosing a trailer quality. Network data arrives either through
 * executeRequestCached, which reads the RoboSpice cache when offline or when asked, or through
 * getJSONForUrl, which attaches stored cookies to each request and saves the ones that come back.
 * The formatters and the today calendar are static, so every caller shares them. Connectivity
 * checks, string resources and screen width all use the context returned by
 * Dratatia.getAppContext.
 */
package at.dratatia.android.Util;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.network.CookieManager;

import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Shared calendar that getDateStringForUI resets to the current time on each call before
     * comparing, so its value between calls has no meaning.
     */
    private static final Calendar today = Calendar.getInstance();
    /**
     * The list and big image options are built with the same settings: views are cleared before
     * loading, and images are cached both in memory and on disk.
     */
    private static final DisplayImageOptions listOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    private static final DisplayImageOptions bigOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();


    /**
     * Size buckets returned by decideTrailerQuality.
     */
    public enum QUALITY {
        SMALL, MEDIUM, LARGE
    }

    private static final double MIN_LAT = Math.toRadians(-90d);  // -PI/2
    private static final double MAX_LAT = Math.toRadians(90d);   //  PI/2
    private static final double MIN_LON = Math.toRadians(-180d); // -PI
    private static final double MAX_LON = Math.toRadians(180d);  //  PI


    /**
     * Fixed pattern and English locale give an API-facing year-month-day string that does not
     * change with the device language; getDateString and getDateCalendar both use it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Short date style of the device locale, used by getDateStringForUI for dates other than today
     * and tomorrow.
     */
    private static DateFormat dateFormatUI = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    private static SimpleDateFormat day = new SimpleDateFormat("EE", Locale.getDefault());
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EE dd.MM HH:mm", Locale.getDefault());

    /**
     * English-locale hours and minutes for the wire format, kept apart from the UI formatter so
     * device settings cannot change the parsed or sent text.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private static SimpleDateFormat timeFormatUI = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Gets its time zone set on every call of getTimeStringForUIFixedTimeZone, not here.
     */
    private static SimpleDateFormat timeFormatUIFixedTimeZone = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * One decimal place, using the default locale's separator; for example 8 becomes "8.0" and
     * 7.46 becomes "7.5".
     */
    private static DecimalFormat ratingFormat = new DecimalFormat("0.0");

    public static String getDateString(Calendar calendar) {
        return dateFormat.format(calendar.getTime());
    }

    public static String getRatingForUI(float rating) {
        return ratingFormat.format(rating);
    }

    public static String getTimeStringForUI(Calendar calendar) {
        return timeFormatUI.format(calendar.getTime());
    }

    public static String getTimeStringForUIFixedTimeZone(Calendar calendar) {
        // Times are shown in this zone whatever the device zone is, so a show time reads the same
        // to every user.
        timeFormatUIFixedTimeZone.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return timeFormatUIFixedTimeZone.format(calendar.getTime());
    }

    public static String getDateStringForUI(Calendar calendar) {
        String dateFormatted;
        // Each call resets today to now; tomorrow adds one day on a copy, so month and year
        // boundaries roll over correctly.
        today.setTime(new Date());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(today.getTime());
        tomorrow.add(Calendar.DATE, 1);

        Context appContext = Dratatia.getAppContext();

        // Day, month and year must all match; for example, the same day of the month in another
        // month falls through to the short date.
        if (calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            // Gives "<today label>, <abbreviated weekday>", with the label taken from string
            // resources.
            dateFormatted = appContext.getString(R.string.today) + ", " + day.format(calendar.getTime());
        } else if (calendar.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH)
                && calendar.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH)
                && calendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) {
            dateFormatted = appContext.getString(R.string.tommorow) + ", " + day.format(calendar.getTime());
        } else {
            dateFormatted = dateFormatUI.format(calendar.getTime());
        }

        return dateFormatted;
    }

    /**
     * Parses a year-month-day string; returns null instead of throwing when the text does not
     * match, so callers must check for null.
     */
    public static Calendar getDateCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            Log.e(TAG, "could not parse date: " + date, e);
            calendar = null;
        }

        return calendar;
    }

    public static String getTimeString(Calendar calendar) {
        return timeFormat.format(calendar.getTime());
    }

    /**
     * Only hours and minutes are parsed, so the resulting calendar's date part is the epoch day,
     * not today; returns null on a parse error.
     */
    public static Calendar getTimeCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(timeFormat.parse(date));
        } catch (ParseException e) {
            Log.e(TAG, "could not parse date: " + date, e);
            calendar = null;
        }

        return calendar;
    }

    /**
     * Two null or one null calendar counts as a different day; otherwise day, month and year are
     * compared, each in its own calendar's time zone.
     */
    public static boolean isSameDay(Calendar startDate, Calendar endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }

        return startDate.get(Calendar.DAY_OF_MONTH) == endDate.get(Calendar.DAY_OF_MONTH)
                && startDate.get(Calendar.MONTH) == endDate.get(Calendar.MONTH)
                && startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR);
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or "" if the algorithm is
     * unavailable; the input is encoded with the platform default charset.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String digest = "";
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance(MD5);
            digester.update(s.getBytes());
            byte messageDigest[] = digester.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255; for example -1 becomes
                // "ff", and 10 becomes "a", which the loop pads to "0a" so each byte takes exactly
                // two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Convenience overload that always tries the network first when the device is online.
     */
    public static void executeRequestCached(SpiceManager spiceManager, final SpiceRequest<String> request, final Object requestCacheKey,
                                            long cacheExpiryDuration, final RequestListener<String> requestListener) {
        executeRequestCached(spiceManager, request, requestCacheKey, cacheExpiryDuration, requestListener, false);
    }

    public static void executeRequestCached(SpiceManager spiceManager, final SpiceRequest<String> request, final Object requestCacheKey,
                                            long cacheExpiryDuration, final RequestListener<String> requestListener, boolean fromCache) {
        Log.i("Network", "execute request with cache key " + requestCacheKey);

        // With no connection, or when fromCache is set, the request is never run; only the result
        // stored earlier under the same key can be returned.
        if (!isOnline() || fromCache) {
            // offline -> load from cache
            Log.i("Network", "offline -> read from cache " + requestCacheKey);

            // An expiry of 0 in RoboSpice means cached data is returned whatever its age.
            spiceManager.getFromCache(String.class, requestCacheKey, 0L,
                    new RequestListener<String>() {

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            requestListener.onRequestFailure(e);
                        }

                        @Override
                        public void onRequestSuccess(String json) {
                            Log.i("Network", "received cached json: " + json);
                            requestListener.onRequestSuccess(json);
                        }
                    });

        } else {
            // Runs the request and lets RoboSpice store the result under requestCacheKey, which is
            // the entry the offline branch reads later.
            spiceManager.execute(request, requestCacheKey, cacheExpiryDuration, new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    requestListener.onRequestFailure(e);
                }

                @Override
                public void onRequestSuccess(String json) {
                    Log.i("Network", "received json: " + json);
                    requestListener.onRequestSuccess(json);
                }
            });
        }
    }

    /**
     * Overloads default to GET with no body.
     */
    public static String getJSONForUrl(String url) throws IOException {
        return getJSONForUrl(url, false);
    }

    public static String getJSONForUrl(String url, boolean usePost) throws IOException {
        return getJSONForUrl(url, usePost, null);
    }

    /**
     * @param body form parameters (name=value&amp;...) sent as the POST body, or null for none
     */
    private static void writeFormBody(HttpURLConnection urlConnection, String body) throws IOException {
        // A null body sends nothing. When a body is present, setDoOutput(true) makes
        // HttpURLConnection send a POST even if usePost was false.
        if (body != null) {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Getting the output stream opens the connection, so the request method and cookies
            // must already be set before this call.
            IOUtils.write(body, urlConnection.getOutputStream(), "UTF-8");
        }
    }

    /**
     * Returns the response body as text, or null when the server answers with a missing resource
     * (FileNotFoundException). Other IO errors are thrown to the caller. The https and http
     * branches run the same steps on different connection types.
     */
    public static String getJSONForUrl(String url, boolean usePost, String body) throws IOException {
        String json = null;
        CookieManager cm = CookieManager.getInstance();
        Log.i("Network", "get json for url: " + url);

        if (url.startsWith("https:")) {
            try {
                // Installs a new default socket factory for every HttpsURLConnection in the
                // process, using the default key and trust managers; a failure is logged and the
                // request goes on with the existing default.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                Log.w("Network", "could not set default ssl socket factory");
            }

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();

            if (usePost) {
                urlConnection.setRequestMethod("POST");
            }

            // Stored cookies must be added as request headers before the connection opens.
            cm.setCookies(urlConnection);

            writeFormBody(urlConnection, body);

            try {
                json = IOUtils.toString(urlConnection.getInputStream());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "could not open stream", e);
                // On this path the connection is still closed by finally, but response cookies are
                // not stored.
                return json;
            } finally {
                urlConnection.disconnect();
            }

            // Saves cookies from the response so that later calls and prepareCookieWebView send
            // them.
            cm.storeCookies(urlConnection);

        } else {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

            if (usePost) {
                urlConnection.setRequestMethod("POST");
            }

            cm.setCookies(urlConnection);

            writeFormBody(urlConnection, body);

            try {
                json = IOUtils.toString(urlConnection.getInputStream());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "could not open stream", e);
                return json;
            } finally {
                urlConnection.disconnect();
            }

            cm.storeCookies(urlConnection);

        }

        return json;
    }

    /**
     * True when an active network exists and is connected or connecting; callers such as
     * executeRequestCached use it to choose between the cache and the network.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Dratatia.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    /**
     * calculates distance in kilometers between two geographical points
     *
     * @param lat1 latitude point 1
     * @param lon1 longitude point 1
     * @param lat2 latitude point 2
     * @param lon2 longitude point 2
     * @return distance between point 1 & 2
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Uses the spherical law of cosines in degrees, then converts: 60 nautical miles per
        // degree, times 1.1515 statute miles per nautical mile, times 1.609344 km per mile. For
        // example, two equator points 1 degree apart give 69.09 miles, about 111.2 km.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        // Rounding can push the cosine slightly above 1 for identical points, which would make
        // acos return NaN; the clamp keeps the result at 0.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        double miles = dist * 60 * 1.1515;
        return (miles * 1.609344);
    }

    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public static DisplayImageOptions getListImageOptions() {
        return listOptions;
    }

    public static DisplayImageOptions getBigImageOptions() {
        return bigOptions;
    }

    /**
     * Copies the app's stored cookies into the WebView cookie store so the page loads with the
     * same session; nothing happens if url is not a valid URL.
     */
    public static void prepareCookieWebView(WebView webView, String url) {
        Log.i(TAG, "system session id present: " + (DataStore.getInstance().getSessionId() != null));

        URL mUrl = null;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if(mUrl != null){
            // createInstance must run before CookieSyncManager.getInstance, which otherwise
            // throws.
            CookieSyncManager.createInstance(webView.getContext());
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            CookieManager.getInstance().syncCookies(cookieManager, url);
            CookieSyncManager.getInstance().sync();
        }
    }

    public static String buildUrl(String url) {
        String builtUrl = null;


        if(url.startsWith("//")){
            builtUrl = "https:" + url;
        } else if(url.startsWith("/")) {
            builtUrl = Config.BASE_URL + url;
        } else {
            builtUrl = url;
        }

        return builtUrl;
    }

    /**
     * Builds the registration URL with the user's profile fields as query parameters, skipping any
     * that are null, with Uri.Builder encoding each value. A null user still gets the SID and
     * forceapp parameters.
     */
    public static String getUrlForFacebookRegistration(GraphUser facebookUser) {
        Uri.Builder uriBuilder = Uri.parse(Config.URL_LOGIN_REGISTER).buildUpon();

        if (facebookUser != null) {
            String gender = (String) facebookUser.getProperty("gender");
            String email = (String) facebookUser.getProperty("email");

            uriBuilder.appendQueryParameter("fbid", facebookUser.getId());

            if (facebookUser.getUsername() != null) {
                uriBuilder.appendQueryParameter("nickname", facebookUser.getUsername());
            }

            if (facebookUser.getFirstName() != null) {
                uriBuilder.appendQueryParameter("firstname", facebookUser.getFirstName());
            }

            if (facebookUser.getLastName() != null) {
                uriBuilder.appendQueryParameter("lastname", facebookUser.getLastName());
            }

            if (gender != null) {
                uriBuilder.appendQueryParameter("gender", gender);
            }

            if (email != null) {
                uriBuilder.appendQueryParameter("email", email);
            }
        }

        // Adds the current session id so the server can link the registration to the app session.
        if (DataStore.getInstance().getSessionId() != null) {
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        }

        uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));

        return uriBuilder.build().toString();
    }

    /**
     * Uses the per-type network lookup for the Wi-Fi connection only, separate from isOnline's
     * check of the active network.
     */
    private static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) Dratatia.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public static int getWidth(Context mContext) {
        int width = 0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getSize exists from API 13; older releases fall back to Display.getWidth. Either way the
        // result is the width in pixels in the current orientation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }
        return width;
    }

    /**
     * Without Wi-Fi the choice is always SMALL. On Wi-Fi the screen width decides: up to 720 px is
     * SMALL, 721 to 1280 is MEDIUM and above 1280 is LARGE; for example 1080 gives MEDIUM and 1440
     * gives LARGE.
     */
    public static QUALITY decideTrailerQuality() {
        final QUALITY quality;
        if (!isWifiConnected()) {
            quality = QUALITY.SMALL;
        } else {
            int currentDisplaySize = getWidth(Dratatia.getAppContext());
            if (currentDisplaySize <= 720) {
                quality = QUALITY.SMALL;
            } else if (currentDisplaySize >= 720 && currentDisplaySize <= 1280) {
                quality = QUALITY.MEDIUM;
            } else {
                quality = QUALITY.LARGE;
            }
        }
        return quality;
    }

    /**
     * Computes the same lowercase hex MD5 as md5 but logs the failure, returning "" if the
     * algorithm is unavailable.
     */
    public static String hashMd5(String password){
        Log.i(TAG, "hash password");
        final String MD5 = "MD5";
        String digest = "";
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance(MD5);
            digester.update(password.getBytes());
            byte messageDigest[] = digester.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "error hashing", e);
        }
        return digest;
    }
}
