/*
 * Feeds a spinner with the cinemas that DataStore offers for one fragment key. A placeholder row
 * sits at position 0 only when there is no user or the user's center id is 0. getCount, getItem
 * and getItemPosition each re-read that center id on every call, so they agree on whether rows are
 * shifted by one. notifyDataSetChanged reloads the list from DataStore before the view is told to
 * redraw.
 */
package at.dratatia.android.adapter.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.UserManager;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class CinemaSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * The cinemas that are shown
     */
    private List<Cinema> cinemas;

    /**
     * Key handed to DataStore on each reload. It stays null when the no-argument constructor is
     * used.
     */
    private String fragment;

    public CinemaSpinnerAdapter(String fragment) {
        this.fragment = fragment;
        cinemas = DataStore.getInstance().getPossibleCinemas(fragment);
    }


    /**
     * fragment is still null here, so this class's reload asks DataStore for cinemas with a null
     * key. A subclass override of notifyDataSetChanged runs instead, because the call dispatches
     * virtually even from a constructor.
     */
    public CinemaSpinnerAdapter() {
        notifyDataSetChanged();
    }

    /**
     * Swaps the backing list without notifying the view, so the caller decides when to redraw.
     */
    protected void setList(List<Cinema> list) {
        cinemas = list;
    }


    @Override
    public void notifyDataSetChanged() {
        this.cinemas = DataStore.getInstance().getPossibleCinemas(fragment);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        long id = 0;
        if (UserManager.getInstance().getUser() != null) {
            id = UserManager.getInstance().getUser().getCenterId();
        }

        // Without a home cinema the placeholder adds one row: 3 cinemas give 4 rows, and with a
        // home cinema they give 3.
        if (id == 0) {
            return cinemas.size() + 1;
        }
        return cinemas.size();
    }

    @Override
    public Cinema getItem(int position) {

        Cinema cinema = null;
        long id = 0;
        if (UserManager.getInstance().getUser() != null) {
            id = UserManager.getInstance().getUser().getCenterId();
        }

        if (id == 0) {
            // The placeholder is built fresh on each call, with center id 0 and the empty-spinner
            // label.
            if (position == 0) {
                cinema = new Cinema();
                cinema.setCenterId(0);
                cinema.setName(Dratatia.getAppContext().getString(R.string.spinner_empty_text));

                return cinema;
            }
            // Shifts past the placeholder, so row 1 maps to list index 0.
            position--;
        }

        // An out-of-range position yields null, which both view methods render as empty text.
        if (position >= 0 && position < cinemas.size()) {
            cinema = cinemas.get(position);
        }

        return cinema;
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
        Cinema c = getItem(position);

        //fill in cinema
        if (c == null) {
            tv.setText("");//initial state
        } else {
            tv.setText(c.getName().toUpperCase());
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

        Cinema c = getItem(position);
        String name = "";
        if (c != null) {
            name = c.getName().toUpperCase();
        }
        TextView tv = (TextView) convertView;
        tv.setText(name);

        return convertView;
    }

    /**
     * Maps a center id back to a row. A match at index 2 returns row 3 when the placeholder is
     * shown and row 2 otherwise, and 0 is returned when nothing matches.
     */
    public int getItemPosition(long cinemaID) {
        for (int i = 0; i < cinemas.size(); i++) {
            Cinema cinema = cinemas.get(i);
            if (cinema != null && cinema.getCenterId() == cinemaID) {
                if (UserManager.getInstance().getUser() != null && UserManager.getInstance().getUser().getCenterId() != 0) {
                    //the user has a home cinema, so there is no empty entry at the top
                    return i;
                }
                return ++i;
            }
        }
        return 0;
    }

}
