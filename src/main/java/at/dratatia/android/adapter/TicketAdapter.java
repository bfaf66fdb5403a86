/*
 * Binds each Ticket to a row of the same layout used for reservations. It looks up the Movie in
 * DataStore for a thumbnail and fills the code, the title, the plan/row/seat line, the date and
 * time, and a price block of technology plus reductions. When a callback is supplied,
 * registerButtons reveals the QR button bar and passes the ticket's online id to onShowTicket on
 * click. Without a callback this adapter reveals no buttons.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.listener.ITicketAdapterCallback;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Reduction;
import at.dratatia.android.model.Ticket;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class TicketAdapter extends ArrayAdapter<Ticket> {

	private ITicketAdapterCallback fragmentCallback;

	public TicketAdapter(Context context, int resource, List<Ticket> ticketList, ITicketAdapterCallback callback) {
		super(context, resource, ticketList);

		this.fragmentCallback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused as they are, so every text and the image visibility below are
		// set again on each bind.
		if (convertView == null){
			convertView = View.inflate(getContext(), R.layout.layout_tickets_list_item, null);
		}

		TextView titleText = (TextView) convertView.findViewById(R.id.textTicket_title);
		TextView sublineText = (TextView) convertView.findViewById(R.id.textTicket_desc);
		TextView dateText = (TextView) convertView.findViewById(R.id.textTicket_date);
		TextView priceText = (TextView) convertView.findViewById(R.id.textTicket_price);
		TextView codeText = (TextView) convertView.findViewById(R.id.textTicket_code);
		ImageView movieImage = (ImageView) convertView.findViewById(R.id.image_ticket_list_thumb);

		final Ticket ticket = getItem(position);
		// Tags the row with the online ticket id, which is a String here, unlike the long
		// reservation id.
		convertView.setTag(ticket.getOnlineTicketId());

		Movie movie = DataStore.getInstance().getMovieWithProgramId(ticket.getProgramId(), ticket.getCinemaId());

		// The image is hidden when DataStore knows no such movie, so a recycled row doesn't keep
		// another movie's thumbnail.
		if(movieImage!=null) {
			if (movie != null) {
				ImageLoader.getInstance().displayImage(movie.getImageSmall(), movieImage, CommonUtils.getListImageOptions());
				movieImage.setVisibility(View.VISIBLE);
			} else {
				movieImage.setVisibility(View.GONE);
			}
		}


		// The online ticket id is already text, so it is set directly.
		codeText.setText(ticket.getOnlineTicketId());
		titleText.setText(ticket.getMovieName().toUpperCase());

		String subline = ticket.getPlan();

		subline += " | " + convertView.getContext().getString(R.string.mytickets_row) + " " + ticket.getRows();
		subline += " | " + convertView.getContext().getString(R.string.mytickets_seat) + " " + ticket.getSeats();

		sublineText.setText(subline);

		dateText.setText(CommonUtils.getDateStringForUI(ticket.getStartTime()) + " | " + CommonUtils.getTimeStringForUIFixedTimeZone(ticket.getStartTime()));

		// Same format as for reservations: a technology line, then one "name (price)" line per
		// reduction, each ending in a newline.
		String price = ticket.getTechnology() + "\n";

		for(Reduction r : ticket.getReductions()) {
			price += r.getName() + " (" + r.getPrice() + ")\n";
		}

		priceText.setText(price);

		//register Buttons if needed
		if(fragmentCallback != null) {
			registerButtons(convertView, ticket.getOnlineTicketId());
		}

		return convertView;
	}

	/**
	 * ticketId is final so the click listener can capture it; the new listener replaces any
	 * earlier one on a recycled row.
	 */
	private void registerButtons(View convertedView, final String ticketId) {
		convertedView.findViewById(R.id.linearLayoutTicketButtonQR).setVisibility(View.VISIBLE);

		Button showQRButton = (Button) convertedView.findViewById(R.id.buttonTicket_show_qr);
		showQRButton.setTag(ticketId);

		showQRButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragmentCallback.onShowTicket(ticketId);
			}
		});
	}
}
