/*
 * Shows the user's cards page in a WebView built in code, with the session id passed as a query
 * parameter. onCreateView creates the WebView, and onViewCreated configures it. A background task
 * then prepares its cookies and pauses; only after that is the WebView added to the layout and the
 * URL loaded. currentUrl holds the last page loaded in the view and is kept in the saved state, so
 * a recreated fragment reopens that page instead of building the start URL again.
 * AppWebViewClients intercepts links: PDFs go to another app, and other pages on the cards host
 * get the session parameters added.
 */
package at.dratatia.android.fragment;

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
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import itpm.dratatia.me.kino.R;

public class MyCardsFragment extends Fragment{

	private final static String TAG = MyCardsFragment.class.getSimpleName();
	
	private LinearLayout containerTicket;
	private WebView webTicket;

	private ProgressBar progressBar;

	/**
	 * Null until prepareURL builds the start URL or onCreate restores a saved value.
	 */
	private String currentUrl = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			currentUrl = savedInstanceState.getString("currentUrl");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		containerTicket = (LinearLayout)inflater.inflate(R.layout.fragment_webview, null);
		progressBar = (ProgressBar)containerTicket.findViewById(R.id.progressBarTicket);
		// The WebView is not part of the inflated layout; PrepareCookiesAsyncTask adds it to
		// containerTicket only after the cookies are prepared.
		webTicket = new WebView(getActivity());
		webTicket.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Log.d(TAG, "user agent: "+webTicket.getSettings().getUserAgentString());
		return containerTicket;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		webTicket.setWebViewClient(new AppWebViewClients(progressBar));
		webTicket.setWebChromeClient(new WebChromeClient());
		webTicket.setFocusable(true);
		webTicket.setFocusableInTouchMode(true);
		webTicket.getSettings().setJavaScriptEnabled(true);
		webTicket.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webTicket.getSettings().setDomStorageEnabled(true);
		webTicket.getSettings().setDatabaseEnabled(true);
		webTicket.getSettings().setAppCacheEnabled(true);
		webTicket.getSettings().setLoadWithOverviewMode(true);
		webTicket.getSettings().setUseWideViewPort(true);
		webTicket.getSettings().setSupportZoom(false);
		webTicket.getSettings().setBuiltInZoomControls(false);
		webTicket.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Software layering and hidden zoom buttons are applied only on API level 11 and later,
		// where these calls exist.
		if(Build.VERSION.SDK_INT >= 11) {
			webTicket.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webTicket.getSettings().setDisplayZoomControls(false);
		}

		// The URL is computed once on the main thread and handed to the task, so doInBackground
		// and onPostExecute use the same value.
		new PrepareCookiesAsyncTask(prepareURL()).execute();	

	}

	/**
	 * Builds the start URL only when none is stored, by appending SID with the session id and
	 * forceapp=1 after any existing query of the cards URL; later calls return the stored URL
	 * unchanged.
	 */
	private String prepareURL(){

		if(currentUrl == null){
			Uri.Builder uriBuilder = Uri.parse(Config.URL_MY_CARDS).buildUpon();
			uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
			uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
			currentUrl = uriBuilder.build().toString();
		}
		Log.i(TAG, "loading webview with url: " + withoutQuery(currentUrl));
		return currentUrl;		
	}

	// the session id is only passed on to pages of the cards host
	private static boolean isCardsHost(String url) {
		String host = Uri.parse(url).getHost();
		String cardsHost = Uri.parse(Config.URL_MY_CARDS).getHost();
		// A URL without a host never matches.
		return host != null && host.equalsIgnoreCase(cardsHost);
	}

	// strips the query (which carries the session id) so it is not written to the log
	private static String withoutQuery(String url) {
		if(url == null)
			return null;
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentUrl", currentUrl);
	}

	private class PrepareCookiesAsyncTask extends AsyncTask<Void, Integer, Boolean>{

		private String url;


		public PrepareCookiesAsyncTask(String url) {
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			CommonUtils.prepareCookieWebView(webTicket, url);
			try {
				// Delays onPostExecute by at least 500 ms after the cookie preparation returns; an
				// interruption only shortens the wait and is logged.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e(TAG, "thread interrupted", e);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {	
			// Runs on the main thread, so adding the view and starting the load are allowed here.
			containerTicket.addView(webTicket);
			String cookies = CookieManager.getInstance().getCookie(url);
			Log.v(TAG, "cookies before loading: "+(cookies != null ? "present" : "none"));
			webTicket.loadUrl(url);
		}

	}

	public class AppWebViewClients extends WebViewClient {

		private ProgressBar progressBar;

		public AppWebViewClients(ProgressBar progressBar) {
			this.progressBar=progressBar;
			// The bar becomes visible as soon as the client is created, and onPageFinished hides
			// it after any page finishes.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "loading url: "+withoutQuery(url));

			// The check looks at the end of the whole URL, so a PDF link followed by a query
			// string is not matched and loads inside the view.
			if(url.endsWith(".pdf")){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
			}else{
				// A URL containing the text forceapp passes through unchanged, so the parameters
				// are not appended twice; pages on other hosts load without the session id.
				if(!url.contains("forceapp") && isCardsHost(url)){
					Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
					uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
					uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
					url = uriBuilder.build().toString();
				}
				view.loadUrl(url);
				// Only a page loaded here is saved in onSaveInstanceState, not a PDF link.
				currentUrl = url;
			}


			Log.v(TAG, "loading url: "+withoutQuery(url));
			// Returning true means only the explicit loadUrl above loads the page.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);

			String cookies = CookieManager.getInstance().getCookie(url);
			Log.v(TAG, "cookies after loading: "+(cookies != null ? "present" : "none"));
			Log.v(TAG, "finished loading");

		}

	}

}
