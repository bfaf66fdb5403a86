/*
 * Offers a fixed list of four localized trailer filter labels with no placeholder row. Positions 0
 * to 3 hold all, now, newest and soon, in that order. getFilterForString turns a selected label
 * back into a TrailerFilter by comparing it with the same string resources, so labels and enum
 * values stay tied through those resources rather than through positions.
 */
package at.dratatia.android.adapter.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import at.dratatia.android.Dratatia;

import itpm.dratatia.me.kino.R;

import java.util.ArrayList;

public class TrailerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * NONE is returned only when a label matches no resource and has no row in the list.
     */
    public enum TrailerFilter {NONE, ALL, NEWEST, SOON, NOW}

    private ArrayList<String> filters = new ArrayList<>();

    /**
     * The order of these adds fixes the positions; the enum's declaration order differs and is not
     * used for lookup.
     */
    public TrailerSpinnerAdapter() {
        filters.add(Dratatia.getAppContext().getString(R.string.filter_trailer_all));
        filters.add(Dratatia.getAppContext().getString(R.string.filter_trailer_now));
        filters.add(Dratatia.getAppContext().getString(R.string.filter_trailer_newest));
        filters.add(Dratatia.getAppContext().getString(R.string.filter_trailer_soon));
    }

    /**
     * Each resource is read at call time, so the comparison follows the current locale. For
     * example, the label at row 1 returns NOW, and an unknown string returns NONE.
     */
    public static TrailerFilter getFilterForString(String filter) {
        if (filter.equals(Dratatia.getAppContext().getString(R.string.filter_trailer_now))) {
            return TrailerFilter.NOW;
        }
        if (filter.equals(Dratatia.getAppContext().getString(R.string.filter_trailer_all))) {
            return TrailerFilter.ALL;
        }
        if (filter.equals(Dratatia.getAppContext().getString(R.string.filter_trailer_newest))) {
            return TrailerFilter.NEWEST;
        }
        if (filter.equals(Dratatia.getAppContext().getString(R.string.filter_trailer_soon))) {
            return TrailerFilter.SOON;
        }

        return TrailerFilter.NONE;
    }

    @Override
    public int getCount() {
        // Always 4, because the list is filled only in the constructor.
        return filters.size();
    }

    @Override
    public String getItem(int position) {
        return filters.get(position);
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
        TextView name = (TextView) convertView;
        name.setText(getItem(position));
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
        tv.setText(getItem(position));
        return tv;
    }
}
