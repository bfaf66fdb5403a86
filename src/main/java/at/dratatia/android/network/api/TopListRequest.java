/*
 * Loads the top list as a raw JSON string, either from bundled demo data or from the Config
 * endpoint with the current session id.
 */
package at.dratatia.android.network.api;

import android.net.Uri;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.Util.JSONLoader;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class TopListRequest extends SpiceRequest<String> {

    public TopListRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        // With demo data switched on, no network call is made and JSONLoader supplies the
        // response.
        if (Config.USE_DEMODATA) {
            JSONLoader loader = new JSONLoader();
            return loader.getTopJSON();
        } else {
            Uri.Builder builder = Uri.parse(Config.URL_TOP).buildUpon();
            builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());

            String url = builder.build().toString();
            return CommonUtils.getJSONForUrl(url);
        }
    }

}
