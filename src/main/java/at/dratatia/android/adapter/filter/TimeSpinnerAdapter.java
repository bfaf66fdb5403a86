/*
 * Lists the times of day that DataStore offers for a fragment key, behind a placeholder row 0.
 * getItem returns the current moment for row 0 and a stored Calendar otherwise. Both view methods
 * show the empty-spinner label on row 0 and format other rows with CommonUtils.getTimeStringForUI.
 * notifyDataSetChanged reloads the list from DataStore before the view redraws, and
 * getItemPosition maps a time back to its row.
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

public class TimeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Fragment key that is passed to DataStore on construction and on each reload.
     */
    private String fragment;

    public TimeSpinnerAdapter(String fragment) {
        this.fragment = fragment;
        times = DataStore.getInstance().getPossibleTimes(fragment);
    }

    /**
     * The times that are shown
     */
    private List<Calendar> times;


    @Override
    public void notifyDataSetChanged() {
        this.times = DataStore.getInstance().getPossibleTimes(fragment);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the placeholder: 8 times give 9 rows.
        return times.size() + 1;
    }

    @Override
    public Calendar getItem(int position) {

        if (position == 0) {
            // Row 0 is not a list entry; the current time is returned so callers still get a
            // Calendar.
            return Calendar.getInstance();
        }

        position--;
        // Unlike the date adapter, there is no fallback past the end, so a row beyond the list
        // throws from List.get.
        return times.get(position);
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
        // Row 0 shows the label instead of formatting the current-time Calendar.
        if (position == 0) {
            tv.setText(Dratatia.getAppContext().getString(R.string.spinner_empty_text));
        } else {
            String timeString = CommonUtils.getTimeStringForUI(getItem(position));
            tv.setText(timeString);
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

        // Same row mapping as getView, so the closed spinner and its dropdown show identical text.
        if (position == 0) {
            tv.setText(Dratatia.getAppContext().getString(R.string.spinner_empty_text));
        } else {
            String timeString = CommonUtils.getTimeStringForUI(getItem(position));
            tv.setText(timeString);
        }
        return tv;
    }

    /**
     * Compares only the HOUR_OF_DAY and MINUTE fields, so the date part is ignored. Returns the row,
     * which is the list index plus one: a match at index 4 is row 5. Returns 0 when nothing
     * matches.
     */
    public int getItemPosition(Calendar dateID) {
        for (int i = 0; i < times.size(); i++) {
            Calendar c = times.get(i);
            if (c.get(Calendar.HOUR_OF_DAY) == dateID.get(Calendar.HOUR_OF_DAY) && c.get(Calendar.MINUTE) == dateID.get(Calendar.MINUTE)) {
                return ++i;
            }
        }
        return 0;
    }

}
