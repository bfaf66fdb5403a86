/*
 * Shows technology names from a DataStore map of id to name for a fragment key, behind a
 * placeholder row 0. Row text comes from the map's values() and row ids from its keySet(), both
 * read by position, so a row's text and id line up only if the two iterate in matching order.
 * There is no getDropDownView override, so BaseAdapter's default uses getView for the dropdown
 * rows.
 */
package at.dratatia.android.adapter.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.model.DataStore;

import itpm.dratatia.me.kino.R;

import java.util.HashMap;

public class TechnologySpinnerAdapter extends BaseAdapter {

    /**
     * Fragment key passed to DataStore on construction and on each reload.
     */
    private String fragment;

    public TechnologySpinnerAdapter(String fragment) {

        this.fragment = fragment;
        technologies = DataStore.getInstance().getPossibleTechnologies(fragment);
    }

    /**
     * The Technologies that are shown
     */
    private HashMap<Long, String> technologies;

    @Override
    public void notifyDataSetChanged() {
        technologies = DataStore.getInstance().getPossibleTechnologies(fragment);

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return technologies.size() + 1;
    }

    @Override
    public String getItem(int position) {
        if (position == 0) {
            return Dratatia.getAppContext().getString(R.string.spinner_empty_text);
        }

        position--;
        // Rebuilds the values array on every call. Row 1 shows the first value in the map's
        // iteration order.
        return (String) technologies.values().toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // Id 0 marks the placeholder row.
        if (position == 0) {
            return 0;
        }

        position--;
        // The key array holds Long objects, and this cast unboxes the key at the same position as
        // the shown value.
        long id = (long) technologies.keySet().toArray()[position];
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            //inflate the layout
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.layout_spinner_item, viewGroup, false);
        }

        TextView tv = (TextView) convertView;
        tv.setText(getItem(position));
        return tv;
    }
}
