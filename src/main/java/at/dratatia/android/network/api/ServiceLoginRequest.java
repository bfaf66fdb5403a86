/*
 * Fetches the service login endpoint from Config as a RoboSpice String request, logging the
 * address and the raw response.
 */
package at.dratatia.android.network.api;

import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;

import com.octo.android.robospice.request.SpiceRequest;

public class ServiceLoginRequest extends SpiceRequest<String> {
    public ServiceLoginRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        String url = Config.URL_SERVICE_LOGIN;
        // Set on every run and JVM-wide, so HttpURLConnection stops reusing connections for the
        // whole process, not only this call.
        System.setProperty("http.keepAlive", "false");
        Log.i("Network", url);
        String answer = CommonUtils.getJSONForUrl(url);
        Log.i("Network", answer);
        return answer;
    }
}
