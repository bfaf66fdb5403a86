/*
 * Ends the server session by posting to Config.URL_LOGOUT with the session id as SID, and returns
 * the response body as text. It uses its own DefaultHttpClient rather than the shared fetch
 * helper. The client's connection manager is shut down after the call whether it succeeded or
 * threw.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.os.Build;

import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogoutRequest extends SpiceRequest<String> {
    public LogoutRequest() {
        super(String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        // Before Froyo, keep-alive is turned off process-wide, as in the events request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        Uri.Builder uriBuilder = Uri.parse(Config.URL_LOGOUT).buildUpon();
        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());

        String url = uriBuilder.build().toString();

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);

        try {
            // Execute HTTP Post method
            HttpResponse response = httpclient.execute(httppost);

            // Get response body
            HttpEntity entity = response.getEntity();
            // IOUtils reads the whole stream using the platform default charset, since no encoding
            // is passed.
            String json = IOUtils.toString(entity.getContent());

            return json;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
