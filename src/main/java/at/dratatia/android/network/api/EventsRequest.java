/*
 * Fetches the event list as JSON text. It reads from JSONLoader when Config.USE_DEMODATA is set,
 * and otherwise from Config.URL_EVENTS with the session id as SID, logging the address and the
 * reply.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.Util.JSONLoader;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class EventsRequest extends SpiceRequest<String> {
    public EventsRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        String json = "";

        if (Config.USE_DEMODATA) {
            JSONLoader jsonLoader = new JSONLoader();
            json = jsonLoader.getEventJSON();
        }
        else {
            Uri.Builder uriBuilder = Uri.parse(Config.URL_EVENTS).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            String url = uriBuilder.build().toString();
            Log.i("Network", url);


                    // On platform versions before Froyo, HTTP keep-alive is switched off through a
                    // system property before the fetch. The property is process-wide and stays set
                    // for later connections.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        System.setProperty("http.keepAlive", "false");
                    }


            json = CommonUtils.getJSONForUrl(url);
            Log.i("Network", json);
        }

        return json;
    }
}
