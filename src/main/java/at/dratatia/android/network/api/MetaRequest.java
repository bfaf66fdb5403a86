/*
 * Fetches Config.URL_META with the current session id as the SID query parameter and returns the
 * response as JSON text, logging the address and the body. There is no demo-data branch, so it
 * always goes to the network.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class MetaRequest extends SpiceRequest<String> {
    public MetaRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        Uri.Builder uriBuilder = Uri.parse(Config.URL_META).buildUpon();
        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        String url = uriBuilder.build().toString();
        Log.i("Network", url);
        String json = CommonUtils.getJSONForUrl(url);
        Log.i("Network", json);

        return json;
    }
}
