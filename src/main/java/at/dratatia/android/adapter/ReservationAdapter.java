/*
 * Binds each Reservation to a recycled ticket-list row. It looks up the matching Movie in
 * DataStore for a thumbnail and fills the title, the plan/row/seat line, the date and time, and a
 * price block. The current Cinema decides which id is printed as the code. When a callback was
 * supplied, registerButtons reveals the buy/delete bar and passes the reservation id to that
 * callback on click, with isCBCReservation deciding whether buying is offered. setCinema swaps the
 * cinema that later binds read.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.listener.IReservationAdapterCallback;
import at.dratatia.android.model.AppAlertListener;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.NewAppAlert;
import at.dratatia.android.model.NewAppAlertManager;
import at.dratatia.android.model.Reduction;
import at.dratatia.android.model.Reservation;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class ReservationAdapter extends ArrayAdapter<Reservation> {

	private static final String TAG = ReservationAdapter.class.getSimpleName();
	
	/**
	 * Cinema whose isVista flag picks the printed code; when it is null the reservation id is
	 * shown.
	 */
	private Cinema mCinema;
	/**
	 * Receives buy and delete clicks; when null the rows are display-only and this adapter never
	 * reveals the button bar.
	 */
	private IReservationAdapterCallback fragmentCallback;

	public ReservationAdapter(Context context, int resource, List<Reservation> ticketList, IReservationAdapterCallback callback, Cinema cinema) {
		super(context, resource, ticketList);

		this.fragmentCallback = callback;
		this.mCinema = cinema;
	}
	
	/**
	 * Only replaces the field; rows already drawn keep their old code until getView runs for them
	 * again.
	 */
	public void setCinema(Cinema cinema) {
		mCinema = cinema;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when the list offers no recycled row; a recycled row still holds the
		// previous item's texts, image and listeners, so every field below is overwritten on each
		// bind.
		if (convertView == null){
			convertView = View.inflate(getContext(), R.layout.layout_tickets_list_item, null);
		}

		TextView titleText = (TextView) convertView.findViewById(R.id.textTicket_title);
		TextView sublineText = (TextView) convertView.findViewById(R.id.textTicket_desc);
		TextView dateText = (TextView) convertView.findViewById(R.id.textTicket_date);
		TextView priceText = (TextView) convertView.findViewById(R.id.textTicket_price);
		TextView codeText = (TextView) convertView.findViewById(R.id.textTicket_code);
		ImageView movieImage = (ImageView) convertView.findViewById(R.id.image_ticket_list_thumb);

		final Reservation reservation = getItem(position);

		convertView.setTag(reservation.getReservationId());

		// The movie is looked up by program and cinema id; when DataStore has none, the thumbnail
		// is hidden instead of keeping a recycled row's image.
		Movie movie = DataStore.getInstance().getMovieWithProgramId(reservation.getProgramId(), reservation.getCinemaId());

		if(movieImage!=null) {
			if (movie != null) {
				ImageLoader.getInstance().displayImage(movie.getImageSmall(), movieImage, CommonUtils.getListImageOptions());
				movieImage.setVisibility(View.VISIBLE);
			} else {
				movieImage.setVisibility(View.GONE);
			}
		}

		// Vista cinemas show the online ticket id, all others the reservation id; the empty-string
		// prefix turns either value into text for setText.
		if(mCinema != null && mCinema.isVista()) {
			codeText.setText(""+reservation.getOnlineTicketId());
		} else {
			codeText.setText(""+reservation.getReservationId());
		}

		titleText.setText(reservation.getMovieName().toUpperCase());

		String subline = reservation.getPlan();

		// Appends the row and seat parts, each after a " | " separator and a localized label, e.g.
		// rows 5 and seats 12 give "<plan> | <row label> 5 | <seat label> 12".
		subline += " | " + convertView.getContext().getString(R.string.mytickets_row) + " " + reservation.getRows();
		subline += " | " + convertView.getContext().getString(R.string.mytickets_seat) + " " + reservation.getSeats();

		sublineText.setText(subline);

		// Date and time both come from the start time, joined by " | "; the time uses the
		// fixed-time-zone formatter.
		dateText.setText(CommonUtils.getDateStringForUI(reservation.getStartTime()) + " | " + CommonUtils.getTimeStringForUIFixedTimeZone(reservation.getStartTime()));

		// Price block: the technology on the first line, then one "name (price)" line per
		// reduction, e.g. technology 3D plus a reduction Student at 8.5 gives "3D\nStudent
		// (8.5)\n", ending in a newline.
		String price = reservation.getTechnology() + "\n";

		for(Reduction r : reservation.getReductions()) {
			price += r.getName() + " (" + r.getPrice() + ")\n";
		}

		priceText.setText(price);

		//registerButtons if needed
		if(fragmentCallback != null) {
			registerButtons(convertView, reservation.getReservationId(), reservation);
		}
		
		return convertView;
	}

	/**
	 * Runs on every bind, so the tags and listeners from a recycled row are replaced with ones for
	 * this reservation.
	 */
	private void registerButtons(View convertedView, final long reservationId, Reservation reservation) {

		convertedView.findViewById(R.id.linearLayoutTicketButtons).setVisibility(View.VISIBLE);

		final Button buyButton = (Button) convertedView.findViewById(R.id.buttonTicket_buy);
		buyButton.setTag(reservationId);
		final Button deleteButton = (Button) convertedView.findViewById(R.id.buttonTicketDelete);
		deleteButton.setTag(reservationId);

		List<Reduction> reductions= reservation.getReductions();

		boolean containsCBC = isCBCReservation(reductions);

		// Buying is offered when any reduction name contains CBC or the VIP id is nonzero; both
		// branches set visibility, so a recycled row can't keep a stale buy button.
		if(containsCBC || reservation.getVipId() != 0) {
			buyButton.setVisibility(View.VISIBLE);

			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fragmentCallback.onBuyReservation(reservationId);
					Log.v("TicketAdapter", "click on ticket " + view.getTag());

				}
			});

		}
		else {
			buyButton.setVisibility(View.GONE);
		}

		// Delete is wired whatever the CBC or VIP status.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				fragmentCallback.onDeleteReservation(reservationId);
				Log.v("TicketAdapter", "delete on ticket: " + view.getTag());

			}
		});

		NewAppAlertManager.getInstance().getNewAppAlert(new AppAlertListener() {
			@Override
			public void onAppAlertReceived(NewAppAlert appAlert) {
				if("mne_sr-ME".toLowerCase().contains("aut")) {
					if(!appAlert.isShowMenu()) {
						deleteButton.setVisibility(View.GONE);
						buyButton.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Case-sensitive substring test on each reduction name; it stops at the first match and
	 * returns false for an empty list.
	 */
	private boolean isCBCReservation(List<Reduction> reductions) {
		boolean result = false;

		for(Reduction r : reductions) {
			if(r.getName().contains("CBC")) {
				result = true;
				break;
			}
		}

		return result;
	}

}
