/*
 * Shows the details of one cinema, chosen by a center id stored in the fragment arguments.
 * newInstance stores the id, onCreate resolves it to a Cinema through DataStore, and onCreateView
 * inflates the layout, binds the views and fills them. onViewCreated then wires the buttons and
 * phone text, which needs the views bound first. An alert text is fetched asynchronously and shown
 * only when non-empty, while empty opening-hours, journey or parking text hides that section
 * together with its title. The ticket button writes this cinema's center id into the movie filter
 * and navigates through MainActivity.
 */
package at.dratatia.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Filter;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.UserManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

public class CinemaDetailFragment extends Fragment {

	private static final String TAG = CinemaDetailFragment.class.getSimpleName();

	private TextView textTitle;
	private TextView textStreet;
	private TextView textCity;
	private TextView textPhone;
	private TextView textOpeningTime;
	private TextView textParking;
	private TextView textArrival;
	private TextView textAlert;

	private ImageView imageCinema;

	private Button buttonMap;
	private Button buttonTicket;

	private View containerCDetail;

	/**
	 * Set in onCreate; setData and the click handlers dereference it without a null check, while
	 * onResume checks it.
	 */
	private Cinema cinema;

	/**
	 * Stores the id under key "cid", the key onCreate reads back.
	 */
	public static CinemaDetailFragment newInstance(long centerId) {
		CinemaDetailFragment fragment = new CinemaDetailFragment();

		Bundle args = new Bundle();
		args.putLong("cid", centerId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing key yields 0, which is then looked up like any other id.
		long cid = getArguments().getLong("cid", 0);

		Log.v(TAG, "cinemaid: " + cid);

		cinema = DataStore.getInstance().getCinemaWithId(cid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent the inflater does not apply the root element's layout_* attributes.
		containerCDetail = inflater.inflate(R.layout.fragment_cinema_detail, null);

		// bind must run before setData, because setData writes into the view fields that bind
		// assigns.
		bind();
		setData();

		return containerCDetail;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The name is upper-cased for both the tracked screen name and the action bar title.
		if (cinema != null && cinema.getName() != null) {
			Dratatia.trackScreen("Cinema " + cinema.getName().toUpperCase());
			((MainActivity) getActivity()).setActionBarTitle(cinema.getName().toUpperCase());
		}
	}

	private void bind() {
		buttonMap = (Button) containerCDetail.findViewById(R.id.buttonDetailMap);
		buttonTicket = (Button) containerCDetail.findViewById(R.id.buttonDetailCinemaTicket);

		imageCinema = (ImageView) containerCDetail.findViewById(R.id.imageDetailCinema);

		textTitle = (TextView) containerCDetail.findViewById(R.id.textCinemaName);
		textStreet = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaStreet);
		textCity = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaCity);
		textPhone = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaPhone);
		textOpeningTime = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaOpeningTime);
		textArrival = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaArrival);
		textParking = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaParking);
		textAlert = (TextView) containerCDetail.findViewById(R.id.textDetailCinemaAlert);
	}

	private void setData() {
		ImageLoader.getInstance().displayImage(cinema.getImage(), imageCinema, CommonUtils.getBigImageOptions());

		// Success with null or empty text leaves the alert at its layout visibility; failure hides
		// it explicitly.
		DataStore.getInstance().getAlertForCinema(cinema.getCenterId(), new RequestListener<String>() {

			@Override
			public void onRequestSuccess(String errorText) {
				if (errorText != null && !errorText.isEmpty()) {
					textAlert.setText(Html.fromHtml(errorText));
					textAlert.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onRequestFailure(SpiceException exception) {
				textAlert.setVisibility(View.GONE);
			}
		});

		// Title, street, city and phone are always set; the three sections below are optional.
		textTitle.setText(cinema.getName().toUpperCase());
		textStreet.setText(cinema.getStreet());
		textCity.setText(cinema.getCityFormatted());
		textPhone.setText(cinema.getPhone());

		String openingTime = cinema.getOpeningHours();
		// isEmpty is called directly on the returned string, so getOpeningHours must return
		// non-null here; the same holds for journey and parking below.
		if (!openingTime.isEmpty()) {
			textOpeningTime.setText(Html.fromHtml(openingTime));
		} else {
			textOpeningTime.setVisibility(View.GONE);
			// The section title is hidden together with its text so no empty heading remains.
			containerCDetail.findViewById(R.id.textDetailCinemaOpeningTimeTitle).setVisibility(View.GONE);
		}

		String arrival = cinema.getJourney();
		if (!arrival.isEmpty()) {
			textArrival.setText(Html.fromHtml(arrival));
		} else {
			textArrival.setVisibility(View.GONE);
			containerCDetail.findViewById(R.id.textDetailCinemaArrivalTitle).setVisibility(View.GONE);
		}

		String parking = cinema.getParking();
		if (!parking.isEmpty()) {
			textParking.setText(Html.fromHtml(parking));
		} else {
			textParking.setVisibility(View.GONE);
			containerCDetail.findViewById(R.id.textDetailCinemaParkingTitle).setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are attached here rather than in onCreate because the buttons exist only after
		// onCreateView.
		registerListener();
	}

	private void registerListener() {

		if (getActivity() instanceof MainActivity) {
			// The call runs only when the host is a MainActivity, which is passed to it.
			SafeModeManager.getInstance().getSafeModeNoTicketing((MainActivity) getActivity());
		}

		buttonMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMap();
			}
		});

		buttonTicket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean logged = UserManager.getInstance().isLoggedIn();

				// The filter is keyed by the movie fragment's class name, and this cinema's center
				// id is written into it before navigating.
				Filter filter = DataStore.getInstance().getFilter(MovieFilterableFragment.class.getName());
				filter.setCinemaId(cinema.getCenterId());

				((MainActivity) getActivity()).onNavigationDrawerItemSelected(0, Config.getMenu(logged)[2], true);
			}
		});

		// Only make the phone number clickable on devices that can place calls
		Activity activity = getActivity();
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony radio; the phone text then stays
		// non-clickable.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			textPhone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					call(cinema.getPhone());
				}
			});
		}
	}

	private void call(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		startActivity(callIntent);
	}

	private void showMap() {
		double latitude = cinema.getLatitude();
		double longitude = cinema.getLongitude();
		String label = cinema.getName().toUpperCase();
		// For example, latitude 48.2, longitude 16.37 and name "Kino" give
		// "geo:0,0?q=48.2,16.37(KINO)", a query pin with a label.
		Uri uri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + label + ")");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = getActivity().getPackageManager();
		// resolveActivity returns null when no installed app handles geo URIs; the tap then does
		// nothing.
		if (intent.resolveActivity(packageManager) != null) {
			startActivity(intent);
		}
	}
}
