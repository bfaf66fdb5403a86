/*
 * Shows a ticket-purchase web page in a WebView created in code, picking one of three page types
 * from the arguments a newInstance factory stored. onCreate copies every argument into fields,
 * with 0 or null meaning absent. onCreateView builds the WebView without attaching it, and
 * onViewCreated configures it and starts PrepareCookiesAsyncTask with the URL from prepareURL.
 * That task runs the cookie step off the main thread and only then adds the WebView and loads the
 * page. While attached, the fragment holds the activity at SCREEN_ORIENTATION_NOSENSOR.
 */
package at.dratatia.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Reservation;

import itpm.dratatia.me.kino.R;

public class WebTicketingFragment extends Fragment {

	private static final String TAG = WebTicketingFragment.class.getSimpleName();
	private LinearLayout containerTicket;
	private long centerID;
	private long mainID;
	private long prgID;
    private long reservationId;
    private String aboID;
	private WebView webTicket;
	private String dateString;
	private ProgressBar progressBar;


	/**
	 * Arguments for the plain ticketing page; no reservationID is stored, so it reads back as 0
	 * and prepareURL takes the ticketing branch.
	 */
	public static WebTicketingFragment newInstance(long centerID, long mainID, String dateString, long prgID) {
		WebTicketingFragment ticketingFragment = new WebTicketingFragment();
		final Bundle args = new Bundle();
		args.putLong("centerID", centerID);
		args.putLong("mainID", mainID);
		args.putString("date", dateString);
		args.putLong("prgID", prgID);
		ticketingFragment.setArguments(args);
		return ticketingFragment;
	}

    /**
     * A reservationId of 0 passed here cannot be told apart from no reservation, so prepareURL
     * would build the plain ticketing URL instead.
     */
    public static WebTicketingFragment newInstance(long reservationId){
        WebTicketingFragment ticketingFragment = new WebTicketingFragment();
        final Bundle args = new Bundle();
        args.putLong("reservationID", reservationId);
        ticketingFragment.setArguments(args);
        return ticketingFragment;
    }
    
    /**
     * Only this factory sets aboID, and a non-null aboID wins over every other argument in
     * prepareURL.
     */
    public static WebTicketingFragment newInstance(long centerID, String aboID){
        WebTicketingFragment ticketingFragment = new WebTicketingFragment();
        final Bundle args = new Bundle();
        args.putLong("centerID", centerID);
        args.putString("aboID", aboID);
        ticketingFragment.setArguments(args);
        return ticketingFragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		centerID = getArguments().getLong("centerID", 0);
		mainID = getArguments().getLong("mainID", 0);
		dateString = getArguments().getString("date");
		prgID = getArguments().getLong("prgID", 0);
        reservationId = getArguments().getLong("reservationID", 0);
        aboID = getArguments().getString("aboID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The WebView is not part of this layout; it is added to containerTicket in
		// PrepareCookiesAsyncTask.onPostExecute, after the cookie step.
		containerTicket = (LinearLayout) inflater.inflate(R.layout.fragment_webview, null);
		
		progressBar = (ProgressBar) containerTicket.findViewById(R.id.progressBarTicket);
		
		webTicket = new WebView(getActivity());
		webTicket.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


		Log.d(TAG, "user agent: " + webTicket.getSettings().getUserAgentString());
		return containerTicket;
	}
	
	@Override
	public void onDetach() {
		// When R.bool.portrait_only is true the orientation set in onAttach is left in place;
		// otherwise the sensor decides again.
		if(!getResources().getBoolean(R.bool.portrait_only)){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		super.onDetach();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		webTicket.setWebViewClient(new AppWebViewClients(progressBar));
		webTicket.setFocusable(true);
		webTicket.setFocusableInTouchMode(true);

		webTicket.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load of the ticketing pages go to the network instead of
		// reusing cached responses.
		webTicket.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webTicket.getSettings().setDomStorageEnabled(true);
		// provide web database
		webTicket.getSettings().setDatabaseEnabled(true);
		// provide application cache
		webTicket.getSettings().setAppCacheEnabled(true);
		// provide wide view port
		webTicket.getSettings().setLoadWithOverviewMode(true);
		webTicket.getSettings().setUseWideViewPort(true);
		webTicket.getSettings().setSupportZoom(true);
		webTicket.getSettings().setBuiltInZoomControls(true);
		webTicket.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// setDisplayZoomControls exists only from API 11, so it sits under this guard; pinch zoom
		// stays on while the on-screen zoom buttons are hidden.
		if(Build.VERSION.SDK_INT >= 11)
		{
			webTicket.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			webTicket.getSettings().setDisplayZoomControls(false);
		}

		// Page scripts reach the PaymentInterface object under this name. Before API 17 every
		// public method of it, reflection included, would be open to any page, so it is exposed
		// only from API 17 on.
		if(Build.VERSION.SDK_INT >= 17)
			webTicket.addJavascriptInterface(new PaymentInterface(getActivity()), "DratatiaAndroidApp");
		// The page is not loaded here; the task loads it once the cookie step has run.
		new PrepareCookiesAsyncTask(prepareURL()).execute();
	}
	
	/**
	 * Chooses the page from the fields: a non-null aboID gives the abo purchase URL, otherwise
	 * reservationId 0 gives the ticketing URL and any other value the reserved-ticket URL. For
	 * example newInstance(42) leaves aboID null and reservationId 42, so the third branch runs.
	 * Each branch carries the DataStore session id as SID.
	 */
	private String prepareURL(){
		String url;
        if(aboID!=null){
            Dratatia.trackScreen("Buy abo");
            String urlString = String.format(Config.URL_ABO_BUY_VISTA, centerID, aboID);
            Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
            uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
            uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
            url = uriBuilder.build().toString();
        }else if(reservationId == 0){
			
			Dratatia.trackScreen("Ticketing");

			final Uri.Builder uriBuilder = Uri.parse(Config.URL_TICKET).buildUpon();
			uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
			uriBuilder.appendQueryParameter("center", String.valueOf(centerID));
			uriBuilder.appendQueryParameter("movie", String.valueOf(mainID));
			uriBuilder.appendQueryParameter("date", dateString);
			uriBuilder.appendQueryParameter("prgid", String.valueOf(prgID));
			uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
			url = uriBuilder.build().toString();
			final Cinema cinemaWithId = DataStore.getInstance().getCinemaWithId(centerID);
			// For a cinema whose isVista() is true the query-built URL is discarded and the
			// address comes from formatting Config.URL_TICKET_VISTA with session id, center,
			// movie, date and program id in that order.
			if (cinemaWithId.isVista()) {
				url = String.format(Config.URL_TICKET_VISTA, DataStore.getInstance().getSessionId(), String.valueOf(centerID), String.valueOf(mainID), dateString, String.valueOf(prgID));
			}
		} else{
			Dratatia.trackScreen("Buy reserved ticket");
			Uri.Builder uriBuilder = Uri.parse(Config.URL_TICKET_BUY).buildUpon();
			
			// Every value in this branch comes from the stored reservation, not from the
			// arguments; the local dateString shadows the field and is derived from the program's
			// date and time.
			final Reservation reservation = DataStore.getInstance().getReservationForId(reservationId);
			final Movie movie = DataStore.getInstance().getMovieWithProgramId(reservation.getProgramId(), reservation.getCinemaId());
			final String dateString = CommonUtils.getDateString(DataStore.getInstance().getProgramByID(reservation.getProgramId(), reservation.getCinemaId()).getDateTime());
			final Cinema cinemaWithId = DataStore.getInstance().getCinemaWithId(reservation.getCinemaId());

			// Built before the cinema check but used only when isVista() is true, and then the
			// session id is appended by hand as &SID= rather than through the builder.
			final String vistaurl = String.format(Config.URL_TICKET_BUY_VISTA, reservation.getCinemaId(), movie.getMainId(), dateString, reservation.getProgramId(), reservationId);
			uriBuilder.appendQueryParameter("id", String.valueOf(reservationId));
			uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
			uriBuilder.appendQueryParameter("forceapp", String.valueOf(1));
			url = uriBuilder.build().toString();
			if (cinemaWithId.isVista()) {
				url = vistaurl + "&SID=" + DataStore.getInstance().getSessionId();
			}
		}
		
		Log.i(TAG, "loading webview");
		return url;
	}

	private class PrepareCookiesAsyncTask extends AsyncTask<Void, Integer, Boolean>{

		private String url;

		public PrepareCookiesAsyncTask(String url) {
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread, so the cookie step for url does not block the UI.
			CommonUtils.prepareCookieWebView(webTicket, url);
			try {
				Thread.sleep(500); // short pause after preparing the cookies
			} catch (InterruptedException e) {
				Log.e(TAG, "thread interrupted", e);
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread, where the WebView can be added to the layout
			// and told to load; the result is always true and is not read.
			containerTicket.addView(webTicket);

			// Only whether cookies exist for the URL is logged, never their values.
			String cookies = CookieManager.getInstance().getCookie(url);
			Log.v(TAG, "cookies before loading: " + (cookies != null ? "set" : "none"));

			webTicket.loadUrl(url);
		}
	}

	public class AppWebViewClients extends WebViewClient {
		private ProgressBar progressBar;

		public AppWebViewClients(ProgressBar progressBar) {
			this.progressBar = progressBar;
			// The bar shows from the moment the client is created and is hidden by onPageFinished;
			// nothing shows it again, so later navigations run without it.
			this.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "loading url: " + url);
			// The test is case-sensitive and on the whole string: ticket.pdf goes to an external
			// viewer, while ticket.PDF or ticket.pdf?x=1 loads inside the WebView.
			if(url.endsWith(".pdf")){
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
			} else{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			String cookies = CookieManager.getInstance().getCookie(url);
			Log.v(TAG, "cookies after loading: " + (cookies != null ? "set" : "none"));
			Log.v(TAG, "finished loading");
		}
	}

	public class PaymentInterface {
		Context mContext;

		PaymentInterface(Context c) {
			mContext = c;
		}
	}
}
