/*
 * Fetches the movie list as JSON text for the request service. When Config.USE_DEMODATA is set,
 * the text comes from JSONLoader and the network is not touched. Otherwise Config.URL_MOVIES is
 * called with the session id as SID, and the address and reply are logged.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.Util.JSONLoader;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class MoviesRequest extends SpiceRequest<String> {
    public MoviesRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        String json = "";

        if (Config.USE_DEMODATA) {
            JSONLoader jsonLoader = new JSONLoader();
            json = jsonLoader.getMovieJSON();
        } else {

            Uri.Builder uriBuilder = Uri.parse(Config.URL_MOVIES).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            String url = uriBuilder.build().toString();
            Log.i("Network", url);
            json = CommonUtils.getJSONForUrl(url);
            Log.i("Network", json);
        }

        return json;
    }

}
