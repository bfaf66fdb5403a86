/*
 * Logs in with email and password through a POST and returns the JSON text, sometimes followed by
 * a user fetch. The credentials are encoded as a form body while the address keeps only SID. After
 * a successful login on any address other than the rest/user/login endpoint, Config.URL_USER is
 * fetched with the same session and its reply is returned instead.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.parser.UserParser;

import com.octo.android.robospice.request.SpiceRequest;

public class LoginUsernameRequest extends SpiceRequest<String> {

    private static final String TAG = LoginUsernameRequest.class.getSimpleName();
    private String username;
    private String password;

    public LoginUsernameRequest(String username, String password) {
        super(String.class);
        this.username = username;
        this.password = password;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        Uri.Builder uriBuilderLogin = Uri.parse(Config.URL_LOGIN).buildUpon();
        uriBuilderLogin.appendQueryParameter("email", username);

        // A non-empty password is sent together with hashed=true; an empty one is sent alone.
        if (password.isEmpty()) {
            uriBuilderLogin.appendQueryParameter("password", password);
        }
        else {
            uriBuilderLogin.appendQueryParameter("password", password);
            uriBuilderLogin.appendQueryParameter("hashed", "true");
        }

        // the credentials go in the POST body, only the session id stays in the address
        String loginBody = uriBuilderLogin.build().getEncodedQuery();
        // clearQuery has to run after getEncodedQuery has captured the body, because it drops
        // email and password from the builder so they stay out of the address.
        uriBuilderLogin.clearQuery().appendQueryParameter("SID", DataStore.getInstance().getSessionId());

        String urlLogin = uriBuilderLogin.build().toString();
        // log without the session id
        Log.i(TAG, Config.URL_LOGIN);

        String json = CommonUtils.getJSONForUrl(urlLogin, true, loginBody);
        Log.i(TAG, json);


        if (!Config.URL_LOGIN.contains("rest/user/login") && UserParser.isLoginSuccessful(json)) {
            Uri.Builder uriBuilder = Uri.parse(Config.URL_USER).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            String url = uriBuilder.build().toString();
            Log.i(TAG, url);
            json = CommonUtils.getJSONForUrl(url);
            Log.i(TAG, json);
        }

        return json;
    }
}
