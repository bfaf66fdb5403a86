/*
 * Lists the genre ids that DataStore offers for a fragment key, behind a placeholder row 0.
 * getItem returns id 0 for the placeholder and the stored id otherwise. Both view methods turn ids
 * into text through DataStore.getGenreForId. The list is copied into a new ArrayList on
 * construction and again on every notifyDataSetChanged, so the adapter indexes its own copy.
 */
package at.dratatia.android.adapter.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.model.DataStore;

import itpm.dratatia.me.kino.R;

import java.util.ArrayList;
import java.util.List;

public class GenreSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Fragment key used by initData on every refresh.
     */
    private String fragment;

    public GenreSpinnerAdapter(String fragment) {
        this.fragment = fragment;
        initData();
    }

    /**
     * The genres that will be displayed
     */
    private List<Long> genres;

    private void initData() {
        // The copy taken here is what getCount and getItem index; DataStore's collection is only
        // read.
        genres = new ArrayList<>(DataStore.getInstance().getPossibleTrailerGenres(fragment));
    }

    @Override
    public void notifyDataSetChanged() {
        initData();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return genres.size() + 1;
    }

    @Override
    public Long getItem(int position) {
        if (position == 0) {
            // Id 0 stands for the placeholder row.
            return (long) 0;   // "choose genre " is at position 0
        }

        // Row n maps to index n-1 with no bounds check, so a row past the end throws from
        // ArrayList.get.
        --position;

        return genres.get(position);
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
        if (position == 0) {
            // Row 0 gets the label directly, because id 0 is not looked up as a genre.
            tv.setText(Dratatia.getAppContext().getString(R.string.spinner_empty_text));
        } else {
            tv.setText(DataStore.getInstance().getGenreForId(getItem(position)));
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
            tv.setText(DataStore.getInstance().getGenreForId(getItem(position)));
        }

        return convertView;
    }

}
