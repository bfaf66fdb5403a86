/*
 * Binds Event items to grid cells inflated from the caller's layout resource, caching child views
 * in a holder kept in each cell's tag. Count, item and id are read straight from the held list
 * rather than through ArrayAdapter's own methods. The subline shows the start date or a
 * start-to-end range, and the picture is loaded through the shared ImageLoader.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.Event;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class GridEventAdapter extends ArrayAdapter<Event> {

	/**
	 * getCount, getItem and getItemId read this reference directly.
	 */
	private List<Event> eventList;
	private int ressourceID;
	private Context context;

	public GridEventAdapter(Context context, int resourceID, List<Event> eventList) {
        super(context, resourceID, eventList);

		this.context = context;
		this.ressourceID = resourceID;
		this.eventList = eventList;
	}

	@Override
	public int getCount() {
		return eventList.size();
	}

	@Override
	public Event getItem(int position) {
		return eventList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return eventList.get(position).getEventId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventHolder holder;

		if(convertView == null) {
			// The given layout must contain the three ids looked up below, since the holder fields
			// are used without null checks.
			convertView = View.inflate(context, ressourceID, null);
			holder = new EventHolder();
			holder.titleHolder = (TextView)convertView.findViewById(R.id.text_event_title);
			holder.sublineHolder1 = (TextView)convertView.findViewById(R.id.textSubline1);
			holder.thumbHolder = (ImageView)convertView.findViewById(R.id.image_event_thumb);

			convertView.setTag(holder);
		}
		else {
			holder = (EventHolder) convertView.getTag();
		}

		Event event = getItem(position);

		if (event != null) {
			holder.eventID = event.getEventId();
			holder.titleHolder.setText(event.getTitle().toUpperCase());
			// The title view's tag carries the event id alongside the holder's eventID.
			holder.titleHolder.setTag(event.getEventId());

			if (event.getStartDate() != null) {
				String dateStartString = CommonUtils.getDateStringForUI(event.getStartDate());
				String dateEndString = "";
				// An end date on a different day appends " - " and that date; the same day or no
				// end date shows the start alone.
				if (event.getEndDate() != null && !CommonUtils.isSameDay(event.getStartDate(), event.getEndDate()))
					dateEndString = " - " + CommonUtils.getDateStringForUI(event.getEndDate());
				holder.sublineHolder1.setText(dateStartString + dateEndString);
                holder.sublineHolder1.setVisibility(View.VISIBLE);
			} else {
                // Hidden but still taking space when the event has no start date.
                holder.sublineHolder1.setVisibility(View.INVISIBLE);
            }

			ImageLoader.getInstance().displayImage(event.getPicture(), holder.thumbHolder,CommonUtils.getListImageOptions());
		}
		return convertView;
	}
	/**
	 * Holder stored in a cell's tag; eventID tracks the event currently bound to that cell.
	 */
	public static class EventHolder {
		public long eventID;
		public TextView titleHolder;
		public TextView sublineHolder1;
		public ImageView thumbHolder;

	}
}
