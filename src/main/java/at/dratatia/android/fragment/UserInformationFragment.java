/*
 * Shows a web page, whose URL is passed through newInstance, inside a WebView, adding the session
 * id and forceapp=1 to the URL. The WebView is built in onCreateView but stays detached until a
 * background task has prepared its cookies for the final URL. Only then is the WebView attached to
 * the container and the page loaded. A progress bar is shown while the client is created and
 * hidden when a page finishes, and links ending in .pdf are handed to an external viewer.
 */
package at.dratatia.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.DataStore;

import itpm.dratatia.me.kino.R;

public class UserInformationFragment extends Fragment {
    private static final String TAG = UserInformationFragment.class.getSimpleName();
    private String url;
    private WebView webView;
    private LinearLayout containerWebView;
    private ProgressBar progressBar;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given url.
     */
    public static UserInformationFragment newInstance(String url) {
        UserInformationFragment fragment = new UserInformationFragment();
        Bundle args = new Bundle();
        // onCreate reads the URL back under the same WEBVIEWURL key, so the two strings must stay
        // equal.
        args.putString("WEBVIEWURL", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor and restores the
     * arguments bundle, which is why the URL travels in the arguments rather than through a
     * constructor parameter.
     */
    public UserInformationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString("WEBVIEWURL");
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        containerWebView = (LinearLayout) inflater.inflate(
                R.layout.fragment_userinformation, null);

        progressBar = (ProgressBar) containerWebView.findViewById(R.id.progressBarWebView);

        // Created in code and not yet added to the layout; PrepareCookiesAsyncTask attaches it
        // only after the cookies are prepared.
        webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        return containerWebView;
    }

    @SuppressLint({"NewApi", "JavascriptInterface"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new AppWebViewClients(progressBar));
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // On API 11 and above the view renders in software, and the on-screen zoom buttons are
        // hidden while pinch zoom stays on through the built-in zoom setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.getSettings().setDisplayZoomControls(false);
        }

        new PrepareCookiesAsyncTask(prepareURL()).execute();
    }

    /**
     * Appends SID with the DataStore session id and then forceapp=1 to the argument URL, so
     * 'u?a=b' becomes 'u?a=b&SID=<id>&forceapp=1'. Only the plain argument URL is logged.
     */
    private String prepareURL() {

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
        String urlWithSid = uriBuilder.build().toString();
        // log the url without the session id
        Log.i(TAG, "loading webview with url: " + url);
        return urlWithSid;
    }

    /**
     * Prepares cookies for the final URL off the main thread and waits half a second. Only then,
     * back on the main thread, does it attach the WebView and load the URL.
     */
    private class PrepareCookiesAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        private String url;

        public PrepareCookiesAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CommonUtils.prepareCookieWebView(webView, url);

            try {
                // An interrupt is only logged; the task still returns true and the page still
                // loads.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(TAG, "thread interrupted", e);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            containerWebView.addView(webView);
            webView.loadUrl(url);
        }
    }

    public class AppWebViewClients extends WebViewClient {
        private ProgressBar progressBar;

        /**
         * The bar becomes visible when the client is created and is hidden in onPageFinished.
         * Nothing here shows it again for later page loads.
         */
        public AppWebViewClients(ProgressBar progressBar) {
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "loading url: " + url);
            if (url.endsWith(".pdf")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
            Log.v(TAG, "finished loading");
        }
    }
}
