/*
 * Sets up the whole app once per process in onCreate. It stores the application context for static
 * access, configures the image loader and an analytics tracker, clears webview cookies, starts a
 * seven-minute session-renewal timer and installs a crash handler. The static context and tracker
 * exist only after onCreate has run, so the static helpers depend on that order. The activity
 * resume and pause hooks feed usage tracking, and resume also starts the renewal timer again.
 */
package at.dratatia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import at.dratatia.android.Util.Config;
import at.dratatia.android.Util.CustomExceptionParser;
import at.dratatia.android.model.DataStore;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import net.hockeyapp.android.Tracking;

import roboguice.util.temp.Ln;

public class Dratatia extends Application {
	private static final String TAG = Dratatia.class.getSimpleName();
    private static long MEMORY_CACHE_SIZE = 1024 * 1024 * 10; // 10 MB

	private static Context context;
	private static GoogleAnalytics mGa;
	private static Tracker mTracker;
	
	public static Tracker getGaTracker(){
		return mTracker;
	}
	
	/**
	 * Sends an app-view hit whose &cd parameter carries the screen name; mTracker is null until
	 * initializeGa has run, so an earlier call throws.
	 */
	public static void trackScreen(String screenName){
		mTracker.send(MapBuilder.createAppView().set("&cd", screenName).build());
	}

    /**
     * Builds a description from the current thread's name and the exception, then sends it as a
     * non-fatal exception hit, which is what the false flag marks.
     */
    public static void trackException(Exception e){
        Tracker t = Dratatia.getGaTracker();

        t.send(MapBuilder.createException(
                        new CustomExceptionParser()
                                .getDescription(Thread.currentThread().getName(), e), false).build());
    }

	public static Context getAppContext(){
		return Dratatia.context;
	}
	
	private void initializeGa(){
		Log.i(TAG, "using ga property UA-XXXXXXXX-X");
		mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker("UA-XXXXXXXX-X");

        GoogleAnalytics.getInstance(this).setDryRun(false);
        mGa.setDefaultTracker(mTracker);
        // Queued hits are dispatched every 10 seconds.
        GAServiceManager.getInstance().setLocalDispatchPeriod(10);

	}
	
	/**
	 * renew service session id every 7 minutes
	 */
	private void startContinuousSessionHandling(){
		// A Handler made this way binds to the calling thread's looper, which is the main thread
		// when called from onCreate.
		final Handler mHandler = new Handler();

	    mHandler.postDelayed( new Runnable() {

	        @Override
	        public void run() {

	        	// Both listener bodies are empty, so a failed renewal is ignored and the next
	        	// scheduled run simply tries again.
	        	DataStore.getInstance().renewSessionWithServiceLogin(new RequestListener<String>() {

	        		@Override
					public void onRequestSuccess(String s) {
					}

					@Override
					public void onRequestFailure(SpiceException e) {
					}
				});

	        	// Reposting the same Runnable makes the schedule repeat every 1000 * 60 * 7 =
	        	// 420,000 ms, counted from when each renewal request is issued.
	        	mHandler.postDelayed(this, 1000 * 60 * 7);
	        }
	    }, 1000 * 60 * 7 );
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Set before the initializers because initializeUL reads the static context.
		context = getApplicationContext();
    	initializeUL();
    	initializeGa();
    	
    	startContinuousSessionHandling();
    	
    	Ln.getConfig().setLoggingLevel(Log.VERBOSE);
    	
    	CookieSyncManager cookieSyncManager= CookieSyncManager.createInstance(this);
		CookieManager cookieManager=CookieManager.getInstance();
		// Clears every cookie at startup so no webview session carries over from an earlier
		// process; sync then pushes the removal to storage.
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();

        // The previous default handler is captured before it is replaced, so crashes are still
        // passed on to it.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {

                Log.i(TAG, "app did crash, report session id");

                if(DataStore.getInstance().getSessionId() != null){
                    DataStore.getInstance().reportSessionId(new RequestListener<String>() {
                        @Override
                        public void onRequestSuccess(String s) {
                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                        }
                    });
                }

                // commit writes synchronously, so the pref_did_crash flag is stored before the
                // process goes down.
                Config.getConfig().edit().putBoolean("pref_did_crash", true).commit();

                if(oldHandler != null){
                    oldHandler.uncaughtException(thread, exception);
                }else{
                    // With no earlier handler to delegate to, the process ends with exit status 2.
                    System.exit(2);
                }
            }
        });
	}
	
	private void initializeUL(){
		StorageUtils.getOwnCacheDirectory(context, "/dratatia/cache");

		// The memory cache holds up to 100 * 1000 = 100,000 bytes and evicts in FIFO order; the
		// disc cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPoolSize(5)
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new FIFOLimitedMemoryCache(100 * 1000))
			.discCacheSize(50 * 1024 * 1024)
			.discCacheFileCount(100)
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.build();
	
		ImageLoader.getInstance().init(config);
	}

    public void onActivityResumed(Activity activity) {
        Tracking.startUsage(activity);

        Log.d(TAG, "resumed");

        // Each call starts another independent seven-minute chain next to any already running,
        // because none is ever removed.
        startContinuousSessionHandling();
    }

    public void onActivityPaused(Activity activity) {
        Tracking.stopUsage(activity);

        Log.d(TAG, "paused");
    }

}
