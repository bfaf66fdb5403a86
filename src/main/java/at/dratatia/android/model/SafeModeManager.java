/*
 * Resolves the safe mode state through one lazily created instance that starts its own
 * SpiceManager on the application context. Both queries send a SimpleRequest with the same
 * safemode key through CommonUtils.executeRequestCached and parse the response with
 * SafeModeParser. getSafeModeStatus answers DISABLED at once unless the build type contains
 * "stage", and it caches the response for five minutes. getSafeModeNoTicketing always sends the
 * request, caches it for thirty seconds and also reads a no-ticketing flag. Every failure is
 * reported as SafeMode.ERROR.
 */
package at.dratatia.android.model;

import android.util.Log;

import at.dratatia.android.BuildConfig;
import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.parser.SafeModeParser;
import at.dratatia.android.network.JsonSpiceService;
import at.dratatia.android.network.api.SimpleRequest;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class SafeModeManager {
    private static final String TAG = SafeModeManager.class.getSimpleName();

    /**
     * Null until the first getInstance call; the instance and its started SpiceManager are kept
     * from then on.
     */
    private static SafeModeManager instance;
    private SpiceManager spiceManager;

    private SafeModeManager() {
        spiceManager = new SpiceManager(JsonSpiceService.class);
        spiceManager.start(Dratatia.getAppContext());
    }

    public static SafeModeManager getInstance() {
        if (instance == null) {
            instance = new SafeModeManager();
        }
        return instance;
    }

    /**
     * Checks if safe mode android is enabled
     */
    public void getSafeModeStatus(final SafeModeListener listener){
        //safe mode is only queried on stage builds
        if (!BuildConfig.BUILD_TYPE.toLowerCase().contains("stage")){
            // The listener is called on the caller's thread before the method returns. For
            // example, a "release" build gets DISABLED, while "Stage" matches because the build
            // type is lower-cased first.
            listener.onSafeModeReceived(SafeMode.DISABLED);
            return;
        }


        // This key is also used by getSafeModeNoTicketing, so both queries name the same request.
        String requestCacheKey = SimpleRequest.getSafemodeStatus();

        SimpleRequest simpleRequest = new SimpleRequest(requestCacheKey);

        //cache safemode for 5 min.
        long cacheExpiryDuration = 1000 * 60 * 5;
        // The expiry computed above is 1000 * 60 * 5 = 300000 ms.
        CommonUtils.executeRequestCached(spiceManager, simpleRequest, requestCacheKey, cacheExpiryDuration,
                new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, "could not get safemode", spiceException);
                        // ERROR has value -1, so isAllowedForLevelNoToast(LEVEL_1) returns true
                        // for it, because -1 < 1.
                        listener.onSafeModeReceived(SafeMode.ERROR);
                    }

                    @Override
                    public void onRequestSuccess(final String result) {
                        SafeMode safeMode = SafeModeParser.parseSafeModeRequest(result);
                        listener.onSafeModeReceived(safeMode);
                    }
                });
    }

    /**
     * Check if ticketing is deactivated
     */
    public void getSafeModeNoTicketing(final SafeModeTicketingListener listener){
        // There is no build-type check here, so this query is sent on every build.
        String requestCacheKey = SimpleRequest.getSafemodeStatus();

        SimpleRequest simpleRequest = new SimpleRequest(requestCacheKey);

        // cache safemode for 30 sec.
        long cacheExpiryDuration = 1000 * 30;
        // The expiry computed above is 1000 * 30 = 30000 ms, shorter than the five minutes used by
        // getSafeModeStatus.
        CommonUtils.executeRequestCached(spiceManager, simpleRequest, requestCacheKey, cacheExpiryDuration,
                new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, "could not get safemode", spiceException);
                        // On failure, the no-ticketing flag is reported as false.
                        listener.onDataReceived(SafeMode.ERROR, false);
                    }

                    @Override
                    public void onRequestSuccess(final String result) {
                        SafeMode safeMode = SafeModeParser.parseSafeModeRequest(result);
                        // Both values are parsed from the same response string.
                        boolean noTicketing = SafeModeParser.parseNoTicketingRequest(result);
                        listener.onDataReceived(safeMode, noTicketing);
                    }
                });
    }


}
