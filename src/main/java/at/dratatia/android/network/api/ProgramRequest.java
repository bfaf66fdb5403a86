/*
 * Fetches program data as JSON text, from JSONLoader in demo mode or from the network otherwise.
 * Unlike the other list requests, it logs the address but not the response body.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.Util.JSONLoader;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class ProgramRequest extends SpiceRequest<String> {
    public ProgramRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        String json = "";

        if (Config.USE_DEMODATA) {
            JSONLoader jsonLoader = new JSONLoader();
            json = jsonLoader.getProgramJSON();
        }
        else {
            // Config.URL_PROGRAM is a format template; the fixed code string is filled in first,
            // and the SID parameter is appended after it.
            String countryUrl = String.format(Config.URL_PROGRAM, "mne_sr-ME");

            Uri.Builder uriBuilder = Uri.parse(countryUrl).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            String url = uriBuilder.build().toString();
            Log.i("Network", url);
            json = CommonUtils.getJSONForUrl(url);
        }

        return json;
    }
}
