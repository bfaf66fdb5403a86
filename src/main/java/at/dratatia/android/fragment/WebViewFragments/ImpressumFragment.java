/*
 * Shows one web page in a WebView inside an inflated layout that also holds a progress bar. The
 * address starts as Config.IMPRESSUM_URL with a forceapp=1 query parameter, and currentUrl then
 * follows each link the user taps. The lifecycle callbacks depend on their order: onCreate
 * restores currentUrl, onCreateView builds the views, and onViewCreated configures the WebView,
 * attaches it and loads the page. The inner web client keeps currentUrl up to date, and
 * onSaveInstanceState stores it, so a recreated fragment reopens the last page shown.
 */
package at.dratatia.android.fragment.WebViewFragments;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.dratatia.android.Util.Config;

import itpm.dratatia.me.kino.R;

public class ImpressumFragment extends Fragment {

    private static final String TAG = ImpressumFragment.class.getSimpleName();

    private WebView webTicket;
    /**
     * Stays null until prepareURL builds the default address or onCreate restores a saved one;
     * after that, every link the client loads overwrites it.
     */
    private String currentUrl = null;
    private ProgressBar progressBar;
    private LinearLayout containerTicket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; on first creation currentUrl stays null, so
        // prepareURL falls back to the default address.
        if (savedInstanceState!=null)
            currentUrl=savedInstanceState.getString("currentUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; this container is the fragment's root view, and the WebView
        // is added to it later in onViewCreated.
        containerTicket = (LinearLayout)inflater.inflate(R.layout.fragment_webview,null);
        progressBar = (ProgressBar) containerTicket.findViewById(R.id.progressBarTicket);

        // Built in code, not taken from the layout, so it is detached until addView in
        // onViewCreated places it under the progress bar's container.
        webTicket = new WebView(getActivity());
        webTicket.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.d(TAG, "user agent: " + webTicket.getSettings().getUserAgentString());
        return containerTicket;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client is set before loadUrl, so the first page already goes through it; its
        // constructor shows the progress bar and onPageFinished hides it.
        webTicket.setWebViewClient(new AppWebViewClients(progressBar));
        webTicket.setFocusable(true);
        webTicket.setFocusableInTouchMode(true);
        webTicket.getSettings().setJavaScriptEnabled(true);
        webTicket.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webTicket.getSettings().setDomStorageEnabled(true);
        webTicket.getSettings().setDatabaseEnabled(true);
        webTicket.getSettings().setAppCacheEnabled(true);

        webTicket.getSettings().setLoadWithOverviewMode(true);
        webTicket.getSettings().setUseWideViewPort(true);


        webTicket.getSettings().setSupportZoom(false);
        webTicket.getSettings().setBuiltInZoomControls(false);
        webTicket.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // setLayerType and setDisplayZoomControls exist only from API 11, so older devices skip
        // both calls.
        if (Build.VERSION.SDK_INT>=11){
            webTicket.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webTicket.getSettings().setDisplayZoomControls(false);
        }

        containerTicket.addView(webTicket);
        // The load runs last, after every setting is in place and the view is attached.
        webTicket.loadUrl(prepareURL());
    }

    private String prepareURL() {
        // Only a missing address is built; a restored or followed url is reused as is. A base
        // address without a query gains ?forceapp=1, and one that already has a query gains
        // &forceapp=1.
        if(currentUrl==null) {
            Uri.Builder uriBuilder = Uri.parse(Config.IMPRESSUM_URL).buildUpon();
            uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
            currentUrl=uriBuilder.build().toString();
        }
        Log.i(TAG, "loading webview with url: " + currentUrl);
        return currentUrl;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putString("currentUrl", currentUrl);
    }

    /**
     * Loads followed links in the same web view, remembers the current url
     * and hides the progress bar once a page has finished loading.
     */
    public class AppWebViewClients extends WebViewClient {

        private ProgressBar progressBar;

        public AppWebViewClients(ProgressBar progressBar) {
            this.progressBar = progressBar;
            // The bar is made visible here and never again, so it shows only during the first page
            // load.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this same view and returning true keeps navigation inside the
            // fragment; recording the url lets a recreated fragment resume there.
            view.loadUrl(url);
            Log.v(TAG, "loading url: " + url);
            currentUrl=url;
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // The cookie value is only checked for presence in the log and is never stored or
            // changed.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            Log.v(TAG, "cookies after loading: " + (cookie != null ? "present" : "none"));
            Log.v(TAG, "finished loading");
        }
    }

}
