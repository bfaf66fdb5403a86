/*
 * Shows a list of trailers with a filter row of two spinners, one for the trailer category and one
 * for the genre, and opens either a trailer player or a movie detail screen when a row is tapped.
 * Both spinner listeners write into the DataStore filter stored under this class's name and then
 * refresh the adapters so the list re-reads that filter. The filter row goes into a fixed header
 * container when the layout has one, and otherwise becomes a list header. onViewCreated must
 * create the list adapter before the listeners and spinner adapters are set up.
 */
package at.dratatia.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.TrailerActivity;
import at.dratatia.android.adapter.TrailerAdapter;
import at.dratatia.android.adapter.filter.GenreSpinnerAdapter;
import at.dratatia.android.adapter.filter.TrailerSpinnerAdapter;
import at.dratatia.android.listener.ITrailerAdapterCallback;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Trailer;

import itpm.dratatia.me.kino.R;

public class TrailerFragment extends Fragment implements ITrailerAdapterCallback {
    private static final String TAG = TrailerFragment.class.getSimpleName();

    private View trailerContainer;
    private ListView trailerList;
    private Spinner trailerSpinner;
    private Spinner genreSpinner;
    private TrailerSpinnerAdapter trailerSpinnerAdapter;
    private GenreSpinnerAdapter genreSpinnerAdapter;
    private TrailerAdapter trailerAdapter;
    private View filterView;
    private LinearLayout containerHeader;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout_* attributes are not resolved
        // against the container.
        this.trailerContainer = inflater.inflate(R.layout.fragment_trailer,
                null);
        return this.trailerContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trailerList = (ListView) trailerContainer.findViewById(R.id.trailer_list);

        filterView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_filter_trailer, null);

        // When the layout has a dedicated header container, the filter row is placed there and
        // made visible. Otherwise it is added as a list header that scrolls with the rows.
        if(trailerContainer.findViewById(R.id.container_trailer_list_header) != null) {
            containerHeader = (LinearLayout) trailerContainer.findViewById(R.id.container_trailer_list_header);
            containerHeader.addView(filterView);
            containerHeader.setVisibility(View.VISIBLE);
        } else {
            trailerList.addHeaderView(filterView);
        }

        trailerSpinner = (Spinner)filterView.findViewById(R.id.spinner_trailer);
        genreSpinner = (Spinner)filterView.findViewById(R.id.spinner_genre);

        // The adapter gets this class's name, the same string the spinner listeners and
        // GenreSpinnerAdapter use as their DataStore filter key. This fragment is passed in as its
        // click callback.
        this.trailerAdapter = new TrailerAdapter(getActivity(), R.layout.layout_trailerlist_item, TrailerFragment.class.getName(), this);
        trailerList.setAdapter(this.trailerAdapter);
        // Listeners are attached before setData assigns trailerSpinnerAdapter and
        // genreSpinnerAdapter. Because the listeners read those fields, both must be set before
        // any selection is delivered.
        registerListener();
        setData();
    }

    @Override
    public void onResume() {
        // The cast means the hosting activity must be a MainActivity. The title is the
        // newest-trailers string in upper case.
        Dratatia.trackScreen("Trailers");
        
        String actionbarTitle = getResources().getString(R.string.menu_movies_newest_trailers).toUpperCase();
        ((MainActivity) getActivity()).setActionBarTitle(actionbarTitle);

        super.onResume();
    }

    private void registerListener(){
        // Choosing a category turns the spinner's label into a filter value and resets the genre
        // id to 0. It then refreshes both adapters and selects the first genre entry, so the genre
        // choices and the list follow the new category.
        trailerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                DataStore.getInstance().getFilter(TrailerFragment.class.getName()).setTrailerFilter(TrailerSpinnerAdapter.getFilterForString(trailerSpinnerAdapter.getItem(position)));
                DataStore.getInstance().getFilter(TrailerFragment.class.getName()).setGenreId(0L);
                trailerAdapter.notifyDataSetChanged();
                genreSpinnerAdapter.notifyDataSetChanged();
                genreSpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The genre adapter's item at the chosen position is stored as the genre id, and
                // the genre adapter is refreshed before the list.
                DataStore.getInstance().getFilter(TrailerFragment.class.getName()).setGenreId(genreSpinnerAdapter.getItem(position));
                genreSpinnerAdapter.notifyDataSetChanged();
                trailerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }
    private void setData(){
        // The filter starts at NOW before the spinner adapter is attached and position 0 is
        // selected.
        DataStore.getInstance().getFilter(TrailerFragment.class.getName()).setTrailerFilter(TrailerSpinnerAdapter.TrailerFilter.NOW);
        trailerSpinnerAdapter = new TrailerSpinnerAdapter();
        trailerSpinner.setAdapter(trailerSpinnerAdapter);
        trailerSpinner.setSelection(0);

        genreSpinnerAdapter = new GenreSpinnerAdapter(TrailerFragment.class.getName());
        genreSpinner.setAdapter(genreSpinnerAdapter);
    }

    /**
     * Starts TrailerActivity with the trailer URL under TRAILERURI. TRAILERNAME is added only when
     * DataStore knows the trailer's movie and its title is non-empty, so the receiving activity
     * has to cope without it.
     */
    @Override
    public void onLeftSideClicked(Trailer data) {

        String trailerUri = data.getUrl();
        Intent showTrailer = new Intent(getActivity(), TrailerActivity.class);
        showTrailer.putExtra("TRAILERURI", trailerUri);
        Movie movie = DataStore.getInstance().getMovieWithId(data.getMovieId());
        if (movie != null && !movie.getTitle().isEmpty()) {
            showTrailer.putExtra("TRAILERNAME", movie.getTitle());
        }
        startActivity(showTrailer);
    }

    /**
     * Looks up the trailer for the given movie id and replaces the fragment in R.id.container with
     * that movie's detail screen. addToBackStack lets back navigation return to this list.
     */
    @Override
    public void onRightSideClicked(long id) {
        Trailer trailer = DataStore.getInstance().getTrailerWithMovieId(id);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.replace(R.id.container, MovieDetailFragment.newInstance(trailer.getMovieId()));
        ft.addToBackStack(null);
        ft.commit();
    }
}
