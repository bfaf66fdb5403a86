/*
 * Logs in with a facebookId and returns the server's JSON text. The login call sends the id, an
 * md5 hash of the id joined with a fixed suffix, and the session id. When the login address is not
 * the rest/user/login endpoint and the reply reports success, a second call to Config.URL_USER
 * replaces the reply with the user's data.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.parser.UserParser;

import com.octo.android.robospice.request.SpiceRequest;

public class LoginFacebookRequest extends SpiceRequest<String> {

    private String facebookId;

    public LoginFacebookRequest(String facebookId) {
        super(String.class);
        this.facebookId = facebookId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        // The hash is computed locally from the id and a constant string, so the same id always
        // yields the same hash.
        String facebookHash= CommonUtils.md5(facebookId + "FACEBOOK_HASH_SALT");

        Uri.Builder uriBuilderLogin = Uri.parse(Config.URL_LOGIN).buildUpon();
        uriBuilderLogin.appendQueryParameter("facebookId", facebookId);
        uriBuilderLogin.appendQueryParameter("facebookHash", facebookHash);
        uriBuilderLogin.appendQueryParameter("SID", DataStore.getInstance().getSessionId());

        String urlLogin = uriBuilderLogin.build().toString();
        // log without the credential query parameters
        Log.i("Network", Config.URL_LOGIN);

        String json = CommonUtils.getJSONForUrl(urlLogin);
        Log.i("Network", json);

        // When this second call is skipped, the login reply itself is returned, so the caller gets
        // either the login answer or the user document from this one method.
        if (!Config.URL_LOGIN.contains("rest/user/login") && UserParser.isLoginSuccessful(json)) {

            Uri.Builder uriBuilder = Uri.parse(Config.URL_USER).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            String url = uriBuilder.build().toString();
            Log.i("Network", url);

            json = CommonUtils.getJSONForUrl(url);
            Log.i("Network", json);
        }

        return json;
    }
}
