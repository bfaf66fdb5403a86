/*
 * Shows the club web area in a WebView, starting at Config.URL_CLUB with the session id and
 * forceapp=1 added. The last URL loaded in the view is kept in currentUrl, saved in
 * onSaveInstanceState and restored in onCreate, so a re-created fragment reopens that page. As in
 * the other web screens, a background task prepares cookies before the view is attached and
 * loaded. The client sends PDFs, mailto links and links marked external to other apps, and adds
 * the session id to club-host links that lack forceapp.
 */
package at.dratatia.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.MailTo;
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
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import itpm.dratatia.me.kino.R;

public class WebClubFragment extends Fragment {
    private static final String TAG = WebClubFragment.class.getSimpleName();
    /**
     * Null until prepareURL builds the start URL or onCreate restores a saved one. Afterwards it
     * follows every URL the client loads in this view.
     */
    private String currentUrl = null;
    private WebView webTicket;
    private LinearLayout containerTicket;
    private ProgressBar progressBar;

    /**
     * Despite its name, this navigates back when there is history and returns true if it did. It
     * returns false, without navigating, when the view has no earlier page.
     */
    public boolean canGoBack() {
        boolean canGoBack = false;
        if (webTicket.canGoBack()) {
            webTicket.goBack();
            canGoBack = true;
        }

        return canGoBack;
    }

    public WebClubFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is non-null only when the fragment is re-created; a restored URL makes
        // prepareURL skip building the start URL.
        if (savedInstanceState != null) {
            this.currentUrl = savedInstanceState.getString("currentUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        containerTicket = (LinearLayout) inflater.inflate(
                R.layout.fragment_webview, null);

        progressBar = (ProgressBar) containerTicket
                .findViewById(R.id.progressBarTicket);

        webTicket = new WebView(getActivity());
        webTicket.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.d(TAG, "user agent: " + webTicket.getSettings().getUserAgentString());

        return containerTicket;
    }

    @SuppressLint({"NewApi", "JavascriptInterface"})
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webTicket.setWebViewClient(new AppWebViewClients(progressBar));
        webTicket.setFocusable(true);
        webTicket.setFocusableInTouchMode(true);
        webTicket.getSettings().setJavaScriptEnabled(true);

        // Unlike the user-information screen, this view uses the normal cache and turns zoom off
        // entirely.
        webTicket.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webTicket.getSettings().setDomStorageEnabled(true);
        webTicket.getSettings().setDatabaseEnabled(true);
        webTicket.getSettings().setAppCacheEnabled(true);

        webTicket.getSettings().setLoadWithOverviewMode(true);
        webTicket.getSettings().setUseWideViewPort(true);
        webTicket.getSettings().setSupportZoom(false);
        webTicket.getSettings().setBuiltInZoomControls(false);
        webTicket.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webTicket.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webTicket.getSettings().setDisplayZoomControls(false);
        }

        new PrepareCookiesAsyncTask(prepareURL()).execute();
    }

    private String prepareURL() {
        // The start URL is built only once. A restored or previously loaded URL is returned
        // unchanged, so a re-created fragment reopens the last page rather than the club start
        // page.
        if (currentUrl == null) {
            Uri.Builder uriBuilder = Uri.parse(Config.URL_CLUB).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
            this.currentUrl = uriBuilder.build().toString();
        }

        // the url carries the session id, so it is not logged
        Log.i(TAG, "loading webview");
        return this.currentUrl;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("currentUrl", this.currentUrl);
    }

    /**
     * Prepares cookies for the URL off the main thread and waits half a second. Afterwards, on the
     * main thread, it attaches the WebView and loads the URL.
     */
    private class PrepareCookiesAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        private String url;

        public PrepareCookiesAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CommonUtils.prepareCookieWebView(webTicket, this.url);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(TAG, "thread interrupted", e);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            containerTicket.addView(webTicket);

            webTicket.loadUrl(url);
        }
    }

    public class AppWebViewClients extends WebViewClient {
        private ProgressBar progressBar;

        public AppWebViewClients(ProgressBar progressBar) {
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "loading url: " + url);
            String mailTo = "mailto:";
            String external = "#external=1";
            if (url.endsWith(".pdf")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            } else if (url.startsWith(mailTo)) {
                // extract mailto data
                MailTo mt = MailTo.parse(url);

                // Only the recipient from the parsed link is passed on; a subject or body in the
                // mailto link is not copied into the intent.
                Intent sendMailIntent = new Intent(Intent.ACTION_SEND);

                // set email
                sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});

                // launch email client
                sendMailIntent.setType("message/rfc822");

                startActivity(sendMailIntent);
            } else {
                if (url.endsWith(external)) {
                    // replace removes every occurrence of the marker, so 'page#external=1' opens
                    // in the browser as 'page'.
                    String newUrl = url.replace(external, "");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(newUrl));
                    startActivity(browserIntent);
                } else {
                    // SID and forceapp=1 are added only to links on the club host whose text does
                    // not already contain 'forceapp'. Links to other hosts load unchanged, so the
                    // session id is only sent to the club host.
                    if (!url.contains("forceapp") && isClubHost(Uri.parse(url))) {
                        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
                        uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
                        url = uriBuilder.build().toString();
                    }

                    view.loadUrl(url);
                    // Only a URL loaded in this WebView is kept for a restore, not one handed to
                    // another app.
                    currentUrl = url;
                }
            }

            return true;
        }

        /**
         * Compares hosts without regard to case, so hosts that differ only in letter case match.
         * If the club URL has no host, no link matches.
         */
        private boolean isClubHost(Uri uri) {
            String clubHost = Uri.parse(Config.URL_CLUB).getHost();
            return clubHost != null && clubHost.equalsIgnoreCase(uri.getHost());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
            Log.v(TAG, "finished loading");
        }
    }
}
