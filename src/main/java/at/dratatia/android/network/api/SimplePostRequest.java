/*
 * Runs a RoboSpice String request against a caller-supplied URL, like SimpleRequest but passing
 * true to CommonUtils.getJSONForUrl.
 */
package at.dratatia.android.network.api;

import android.util.Log;

import at.dratatia.android.Util.CommonUtils;

import com.octo.android.robospice.request.SpiceRequest;

public class SimplePostRequest extends SpiceRequest<String> {

    private String url;

    public SimplePostRequest(String url) {
        super(String.class);
        this.url = url;
    }


    @Override
    public String loadDataFromNetwork() throws Exception {
        Log.i("Network", url);
        String json = CommonUtils.getJSONForUrl(url,true);
        // The response is logged only when present, but a null result is still returned.
        if (json != null) {
            Log.i("Network", json);
        }

        return json;
    }
}
