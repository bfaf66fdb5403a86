/*
 * Binds each Cinema in the ArrayAdapter's list to a list row showing name, street, postal code
 * with city, and an image loaded by the shared ImageLoader. The login state and the user's
 * favourite center id are read once from UserManager at construction. getView compares each row's
 * center id against them to show a marker and a tinted background.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.UserManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;
import java.util.Locale;

public class CinemaAdapter extends ArrayAdapter<Cinema> {

	private final boolean isLoggedIn;
	/**
	 * Stays 0 when no user is logged in; getView also checks isLoggedIn, so a cinema whose center
	 * id is 0 is not marked in that case.
	 */
	private long favourCinemaId = 0;

	public CinemaAdapter(Context mContext, int mResource, List<Cinema> data) {
		super(mContext, mResource, data);
		// Read only here, so a later login or logout is not reflected until a new adapter is
		// built.
		isLoggedIn = UserManager.getInstance().isLoggedIn();
		if(isLoggedIn) {
			favourCinemaId = UserManager.getInstance().getUser().getCenterId();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(getContext(),R.layout.layout_cinema_list_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.text_cinema_name);
		TextView subline = (TextView) convertView.findViewById(R.id.text_cinema_location);
		TextView street = (TextView)convertView.findViewById(R.id.text_cinema_street);

		Cinema cinema = getItem(position);
		// Street and image are only filled when the inflated layout contains the street view.
		if (street != null) {
			street.setText(cinema.getStreet());
			ImageLoader.getInstance().displayImage(cinema.getImage(),
					(ImageView) convertView.findViewById(R.id.image_cinema_list),CommonUtils.getListImageOptions());

		}
		// show a marker for the favourite cinema
		TextView favourCinema = (TextView) convertView.findViewById(R.id.text_cinema_favour);
		// Both branches set visibility and background because a recycled row may still carry
		// another cinema's favourite styling.
		if(isLoggedIn && favourCinemaId == cinema.getCenterId()) {
			favourCinema.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.dratatia_light_light_grey));
		}
		else {
			favourCinema.setVisibility(View.GONE);
			convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		}
		// The row's tag holds the cinema's center id as a boxed long.
		convertView.setTag(cinema.getCenterId());
		title.setText(cinema.getName().toUpperCase( Locale.getDefault()));
		subline.setText(cinema.getPostalCode() + " " + cinema.getCity());

		return convertView;
	}

}
