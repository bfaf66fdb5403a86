/*
 * Lists the dates that DataStore offers for a fragment key, behind a placeholder row 0. getItem
 * returns the current moment for row 0 and for any row past the list, and a stored Calendar
 * otherwise. Both view methods show the empty-spinner label on row 0 and format other rows with
 * CommonUtils.getDateStringForUI. getItemPosition maps a date back to its row by comparing day,
 * month and year.
 */
package at.dratatia.android.adapter.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.DataStore;

import itpm.dratatia.me.kino.R;

import java.util.Calendar;
import java.util.List;

/**
 * Helper class to show all selectable dates to the user.
 */
public class DateSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Fragment key that is passed to DataStore on construction and on each reload.
     */
    private String fragment;

    public DateSpinnerAdapter(String fragment) {
        this.fragment = fragment;
        dates = DataStore.getInstance().getPossibleDates(fragment);
    }

    /**
     * The dates that are shown
     */
    private List<Calendar> dates;


    @Override
    public void notifyDataSetChanged() {
        this.dates = DataStore.getInstance().getPossibleDates(fragment);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the placeholder: 5 dates give 6 rows.
        return dates.size() + 1;
    }

    @Override
    public Calendar getItem(int position) {
        if (position == 0) {
            // Row 0 is not a list entry; callers get the current time instead.
            return Calendar.getInstance();
        }

        position--;
        // After the shift, a position past the end also falls back to the current time rather than
        // throwing.
        if (position >= dates.size()) {
            return Calendar.getInstance();
        }

        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            //inflate the layout
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.layout_spinner_item, viewGroup, false);
        }

        TextView tv = (TextView) convertView;
        // Row 0 shows the label instead of formatting the current-time Calendar that getItem would
        // return.
        if (position == 0) {
            tv.setText(Dratatia.getAppContext().getString(R.string.spinner_empty_text));
        } else {
            String dateString = CommonUtils.getDateStringForUI(getItem(position));
            tv.setText(dateString);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            //inflate the layout
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.layout_spinner_item, viewGroup, false);
        }

        TextView tv = (TextView) convertView;
        if (position == 0) {
            tv.setText(Dratatia.getAppContext().getString(R.string.spinner_empty_text));
        } else {
            String dateString = CommonUtils.getDateStringForUI(getItem(position));
            tv.setText(dateString);
        }
        return tv;
    }

    /**
     * Time-of-day fields are ignored, so any Calendar on the same day matches. A match at index 0
     * returns row 1, and no match returns 0, the placeholder row.
     */
    public int getItemPosition(Calendar dateID) {
        for (int i = 0; i < dates.size(); i++) {
            Calendar c = dates.get(i);
            if (c.get(Calendar.DAY_OF_MONTH) == dateID.get(Calendar.DAY_OF_MONTH) &&
                    c.get(Calendar.MONTH) == dateID.get(Calendar.MONTH) &&
                    c.get(Calendar.YEAR) == dateID.get(Calendar.YEAR)) {

                return ++i;
            }
        }
        return 0;
    }
}
