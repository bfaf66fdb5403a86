/*
 * Lists the version type names that DataStore offers for a fragment key, behind a placeholder row
 * 0 that shows the empty-spinner label. The list is copied into a new ArrayList on construction
 * and on each notifyDataSetChanged. getItem returns the label for row 0 and the stored name
 * otherwise, and both view methods simply display the getItem text.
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

public class TypeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Fragment key used for the initial load and every reload.
     */
    private String fragment;

    public TypeSpinnerAdapter(String fname) {
        fragment = fname;
        // Takes an ArrayList copy, so the adapter indexes its own list rather than DataStore's
        // collection.
        types = new ArrayList<>(DataStore.getInstance().getPossibleVersionTypes(fragment));
    }

    /**
     * The types  that will be displayed
     */
    private ArrayList<String> types;

    @Override
    public void notifyDataSetChanged() {
        // Replaces the list with a fresh copy for this fragment, then tells the spinner.
        this.types = new ArrayList<>(DataStore.getInstance().getPossibleVersionTypes(fragment));
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the placeholder: 2 types give 3 rows.
        return types.size() + 1;
    }

    @Override
    public String getItem(int position) {
        if (position == 0) {
            // Row 0 returns the label itself, so the view methods need no special case.
            return Dratatia.getAppContext().getString(R.string.spinner_empty_text);
        }
        // Row n maps to index n-1 with no bounds check, so a row past the end throws from
        // ArrayList.get.
        position--;
        return types.get(position);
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
