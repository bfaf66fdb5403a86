/*
 * Binds Event items to list rows, keeping a holder object in each row's tag so recycled rows skip
 * the findViewById lookups. The subline shows the start date, extended with the end date when the
 * event spans more than one day. The poster is loaded through the shared ImageLoader, and a
 * content text is filled only when the inflated layout contains that view.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.util.Log;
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

public class EventAdapter extends ArrayAdapter<Event> {

    public EventAdapter(Context mContext, int mResource, List<Event> data) {
        super(mContext, mResource, data);
    }


    /**
     * Caches a row's child views; contentText stays null when the layout has no content view, and
     * eventId records the id of the event last bound to the row.
     */
    public static class EventHolder {
        TextView titleText;
        TextView sublineText;
        ImageView imageView;
        TextView contentText;
        public long eventId;
    }

    @Override
    public int getCount() {
        // Logs the count at verbose level on every call, then returns the ArrayAdapter count
        // unchanged.
        Log.v("adapter", "count" + super.getCount());
        return super.getCount();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventHolder eventHolder;

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.layout_eventlist_item, null);

            eventHolder = new EventHolder();
            eventHolder.titleText = (TextView) convertView.findViewById(R.id.textEventTitle);
            eventHolder.sublineText = (TextView) convertView.findViewById(R.id.textEventSubLine);
            eventHolder.imageView = (ImageView) convertView.findViewById(R.id.imageEventThumb);
            if( convertView.findViewById(R.id.text_event_content) != null ) {
                eventHolder.contentText = (TextView) convertView.findViewById(R.id.text_event_content);
            }
            convertView.setTag(eventHolder);
        }
        else {
            // Relies on every row created above having its tag set to an EventHolder.
            eventHolder = (EventHolder) convertView.getTag();
        }

        Event event = getItem(position);
        if (event != null) {
            eventHolder.eventId = event.getEventId();
            eventHolder.titleText.setText(event.getTitle().toUpperCase());

            if (event.getStartDate() != null) {
                String dateStartString = CommonUtils.getDateStringForUI(event.getStartDate());
                String dateEndString = "";
                // Example: a start and end on the same day show only the start date, while
                // different days show "start - end"; a null end date also shows just the start.
                if (event.getEndDate() != null && !CommonUtils.isSameDay(event.getStartDate(), event.getEndDate()))
                    dateEndString = " - " + CommonUtils.getDateStringForUI(event.getEndDate());
                eventHolder.sublineText.setText(dateStartString + dateEndString);
                eventHolder.sublineText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the row's height while hiding whatever text a recycled row still
                // holds.
                eventHolder.sublineText.setVisibility(View.INVISIBLE);
            }
            ImageLoader.getInstance().displayImage(event.getPoster(), eventHolder.imageView,CommonUtils.getListImageOptions());

            // Checked again on every bind because contentText was only assigned when this view
            // exists.
            if( convertView.findViewById(R.id.text_event_content) != null ) {
                eventHolder.contentText.setText(event.getShortDescription());
            }
        }
        return convertView;
    }

}
