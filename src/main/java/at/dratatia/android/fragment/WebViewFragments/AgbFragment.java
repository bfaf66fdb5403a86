/*
 * Displays the terms page from Config.AGB_URL in a WebView built in code and keeps the user's
 * place across recreation. currentUrl is restored in onCreate, set by prepareURL on first run,
 * replaced by each link followed in AppWebViewClients, and written out in onSaveInstanceState, so
 * after a rotation the last followed link is reloaded rather than the start page. The WebView is
 * attached and loaded straight away in onViewCreated.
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

public class AgbFragment extends Fragment {

	private static final String TAG = AgbFragment.class.getSimpleName();
	private LinearLayout containerTicket;
	private WebView webTicket;
	private ProgressBar progressBar;
	/**
	 * Null until a start URL is built or a saved value is restored; a null here makes prepareURL
	 * build the start URL.
	 */
	private String currentUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){ //restoring state
			currentUrl = savedInstanceState.getString("currentUrl");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 containerTicket = (LinearLayout) inflater.inflate(R.layout.fragment_webview, null);

		progressBar = (ProgressBar) containerTicket.findViewById(R.id.progressBarTicket);
		
		// A new WebView is made on every view creation, so only the URL string survives a
		// rotation, not back history or scroll position.
		webTicket = new WebView(getActivity());
		webTicket.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Log.d(TAG, "user agent: " + webTicket.getSettings().getUserAgentString());

		return containerTicket;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		webTicket.setWebViewClient(new AppWebViewClients(progressBar));
		webTicket.setFocusable(true);
		webTicket.setFocusableInTouchMode(true);

		webTicket.getSettings().setJavaScriptEnabled(true);
		webTicket.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webTicket.getSettings().setDomStorageEnabled(true);
		// provide web database
		webTicket.getSettings().setDatabaseEnabled(true);
		// provide application cache
		webTicket.getSettings().setAppCacheEnabled(true);
		// provide wide view port
		webTicket.getSettings().setLoadWithOverviewMode(true);
		webTicket.getSettings().setUseWideViewPort(true);
		// Zoom is turned off both for gestures and for the built-in controls.
		webTicket.getSettings().setSupportZoom(false);
		webTicket.getSettings().setBuiltInZoomControls(false);
		webTicket.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		if(Build.VERSION.SDK_INT >= 11)
		{
			webTicket.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			webTicket.getSettings().setDisplayZoomControls(false);
		}

		containerTicket.addView(webTicket);
		webTicket.loadUrl(prepareURL());
	}

	private String prepareURL(){
		if(currentUrl == null){ //only generate it when running for the first time (not on rotation)
			Uri.Builder uriBuilder = Uri.parse(Config.AGB_URL).buildUpon();
			// forceapp=1 is added after any query the configured URL already carries, encoded by
			// Uri.Builder.
			uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
			currentUrl = uriBuilder.build().toString();
		}

		Log.i(TAG, "loading webview with url: " + currentUrl);
		return currentUrl;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null currentUrl is saved as is, and restoring it leads prepareURL to rebuild the start
		// URL.
		outState.putString("currentUrl", currentUrl);
	}

	public class AppWebViewClients extends WebViewClient {
		private ProgressBar progressBar;

		public AppWebViewClients(ProgressBar progressBar) {
			this.progressBar = progressBar;
			this.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link, external ones included, opens in this same WebView; returning true tells
			// the WebView the app handled it.
			view.loadUrl(url);
			Log.v(TAG, "loading url: " + url);
			// Recording the requested link here is what lets onSaveInstanceState keep the user's
			// page.
			currentUrl = url;
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hidden at the first finished page and not shown again for later links.
			progressBar.setVisibility(View.GONE);
			String cookies = CookieManager.getInstance().getCookie(url);
			Log.v(TAG, "cookies after loading: " + (cookies != null ? "set" : "none"));
			Log.v(TAG, "finished loading");
		}
	}
}
