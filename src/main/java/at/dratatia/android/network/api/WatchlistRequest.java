/*
 * Fetches the user's watchlist as a raw string through RoboSpice, adding the current session id to
 * the Config endpoint when the request runs.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class WatchlistRequest extends SpiceRequest<String> {


    public WatchlistRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Uri.Builder builder = Uri.parse(Config.URL_WATCHLIST).buildUpon();
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());

        String url = builder.build().toString();

        // log the endpoint only, the full url carries the session id
        Log.i("Network", Config.URL_WATCHLIST);
        // The raw response is returned unchanged, and parsing is left to the caller.
        String json = CommonUtils.getJSONForUrl(url);
        Log.i("Network", json);

        return json;
    }
}
