/*
 * Lists the movies that DataStore offers for a fragment key, behind a synthetic placeholder Movie
 * at row 0 with main id 0 and the empty-spinner title. The constructor loads the list by calling
 * notifyDataSetChanged, and later reloads go through the same method. getItemPosition maps a movie
 * id back to its row, offset by one for the placeholder.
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
import at.dratatia.android.model.Movie;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class MovieSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private String fragment;

    public MovieSpinnerAdapter(String fragment) {
        this.fragment = fragment;
        // The movies field is null until this reload runs, so construction depends on it.
        notifyDataSetChanged();
    }

    /**
     * The movies that are shown
     */
    private List<Movie> movies;

    @Override
    public void notifyDataSetChanged() {
        this.movies = DataStore.getInstance().getPossibleMovies(fragment);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return movies.size() + 1;
    }

    @Override
    public Movie getItem(int position) {
        Movie movie;
        if (position == 0) {
            // A new placeholder Movie is built on each call, so callers never share or change a
            // stored instance.
            movie = new Movie();
            movie.setMainId(0L);
            movie.setTitle(Dratatia.getAppContext().getString(R.string.spinner_empty_text));
        } else {
            // Row n maps to index n-1 with no bounds check.
            movie = movies.get(position - 1);
        }
        return movie;
    }

    /**
     * A match at index 3 returns row 4. The scan stops and returns 0 at the first null entry, so
     * entries after a null are never searched.
     */
    public int getItemPosition(long movieID) {
        for (int i = 0; i < movies.size(); i++) {
            if (movies.get(i) == null) {
                return 0;
            }
            if (movies.get(i).getMainId() == movieID) {
                return ++i;
            }
        }
        return 0;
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
        tv.setText(getItem(position).getTitle());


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
        Movie m = getItem(position);

        // m is null only when the list itself holds a null at that index.
        if (m != null) {
            tv.setText(m.getTitle());
        }

        return convertView;
    }


}
