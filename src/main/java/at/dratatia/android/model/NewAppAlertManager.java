/*
 * Provides new-app-alert information through one lazily created instance that starts its own
 * SpiceManager on the application context. getNewAppAlert sends a SimpleRequest through
 * CommonUtils.executeRequestCached, parses the response text with NewAppAlertParser and hands the
 * result to the listener. If the request fails, the listener gets a NewAppAlert with showMenu
 * true, so each call ends in a callback.
 */
package at.dratatia.android.model;

import android.util.Log;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.parser.NewAppAlertParser;
import at.dratatia.android.network.JsonSpiceService;
import at.dratatia.android.network.api.SimpleRequest;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class NewAppAlertManager {
    private static final String TAG = NewAppAlertManager.class.getSimpleName();

    /**
     * Null until the first getInstance call; after that, the same instance and its started
     * SpiceManager are kept, and this class never stops the SpiceManager.
     */
    private static NewAppAlertManager instance = null;

    private SpiceManager spiceManager;

    private NewAppAlertManager() {
        spiceManager = new SpiceManager(JsonSpiceService.class);
        spiceManager.start(Dratatia.getAppContext());
    }

    public static NewAppAlertManager getInstance() {
        if (instance == null) {
            instance = new NewAppAlertManager();
        }
        return instance;
    }


    public void getNewAppAlert(final AppAlertListener listener) {
        // The same string serves as the request's argument and as its cache key.
        String requestCacheKey = SimpleRequest.getNewAppAlert();

        SimpleRequest simpleRequest = new SimpleRequest(requestCacheKey);

        //cache newappalert for 5 min.
        long cacheExpiryDuration = 1000 * 60 * 5;
        // The expiry computed above is 1000 * 60 * 5 = 300000 ms.
        CommonUtils.executeRequestCached(spiceManager, simpleRequest, requestCacheKey, cacheExpiryDuration,
                new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, "could not get newappalert", spiceException);
                        listener.onAppAlertReceived(new NewAppAlert(true));
                    }

                    @Override
                    public void onRequestSuccess(final String result) {
                        final NewAppAlert newAppAlert = NewAppAlertParser.parseNewAppAlertRequest(result);
                        listener.onAppAlertReceived(newAppAlert);
                    }
                });
    }
}
