/*
 * Shows a movie list chosen by a navigation filter (top movies or movies coming soon) and opens a
 * detail fragment when a movie is tapped. onCreateView inflates the layout, and if that layout
 * contains the top-movie grid, the tablet views are wired too. It then calls bindView,
 * registerListener and setData in that order, because each step needs the views found before it.
 * The filter can arrive through setInitialFilter before or after the view exists; setData returns
 * early while movieList is still null, and onCreateView's own call fills the list later. On
 * tablets the header buttons switch the coming-soon movies between a detailed list and a poster
 * grid.
 */
package at.dratatia.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.adapter.GridPosterAdapter;
import at.dratatia.android.adapter.GridTopMovieAdapter;
import at.dratatia.android.adapter.MovieAdapter;
import at.dratatia.android.listener.FilterableFragment;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.menu.NavigationMenuItem;

import itpm.dratatia.me.kino.R;

import java.util.ArrayList;
import java.util.List;

public class MovieFragment extends Fragment implements FilterableFragment {	
	
	private static final String TAG = MovieFragment.class.getSimpleName();

	private DataStore dataStore = DataStore.getInstance();
	private ListView movieList;
	private GridView gridMovieList, gridViewPoster;
	private MovieAdapter movieListAdapter;
	private GridTopMovieAdapter topMovieAdapter;
	private GridPosterAdapter gridPosterAdapter;
	private View movieContainer;
	
	/**
	 * Null until setInitialFilter is called; while it is null, setData shows nothing and onResume
	 * sets an empty title.
	 */
	private NavigationMenuItem.MENUTYPE filter;
	private Button buttonPoster, buttonDetail;
	private LinearLayout headerContainer;

	/**
	 * Written by onDetailClick and onPosterClick to record which coming-soon view the buttons last
	 * selected.
	 */
	private boolean showPosterView;
	/**
	 * True only when the inflated layout contains the top-movie grid; on other layouts every
	 * tablet-only view field stays null.
	 */
	private boolean isTablet = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			movieContainer = inflater.inflate(R.layout.fragment_movie_list, null);
			//check if tablet
			if(movieContainer.findViewById(R.id.gridview_top_movie) != null){
				isTablet = true;
				gridMovieList = (GridView) movieContainer.findViewById(R.id.gridview_top_movie);
				headerContainer = (LinearLayout) movieContainer.findViewById(R.id.container_buttons_movie_list);
				gridViewPoster = (GridView) movieContainer.findViewById(R.id.gridview_movie_next_list);
			}
			
		// The instance and its fields survive a configuration change, but onCreateView still runs
		// again, so the views are looked up and wired afresh.
		setRetainInstance(true);
		bindView();
		registerListener();
		setData();

		return movieContainer;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void bindView() {
		
		movieList = (ListView) movieContainer.findViewById(R.id.movie_list);
	}

	private void registerListener() {
		// The item is read from movieListAdapter when the click happens; setData replaces that
		// adapter each time it runs, so the id comes from the current list.
		movieList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Log.v(TAG, "clicked on "+movieListAdapter.getItem(position).getMainId());
				onClickMovie(movieListAdapter.getItem(position).getMainId());


			}


		});

		// These views exist only in the tablet layout and are null on the phone layout, so they
		// are wired only here.
		if(isTablet){
			gridMovieList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onClickMovie(topMovieAdapter.getItem(position).getMainId());
				}
			});
			gridViewPoster.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onClickMovie(gridPosterAdapter.getItem(position).getMainId());
				}
			});
			buttonDetail = (Button) headerContainer.findViewById(R.id.button_container_movie_next_detail);
			buttonPoster = (Button) headerContainer.findViewById(R.id.button_container_movie_next_poster);
			buttonDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailClick();
				}
			});
			buttonPoster.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPosterClick();
				}
			});
		}
	}

	/**
	 * Shows the detailed list in place of the poster grid and swaps both buttons' colours and
	 * icons so the detail button looks active; onPosterClick does the mirror image.
	 */
	private void onDetailClick() {

		gridViewPoster.setVisibility(View.GONE);
		movieList.setVisibility(View.VISIBLE);

		buttonDetail.setBackgroundColor(getResources().getColor(R.color.dratatia_light_grey));
		buttonDetail.setTextColor(getResources().getColor(R.color.dratatia_white));
		buttonDetail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_aktiv, 0, 0, 0);
		buttonPoster.setBackgroundColor(getResources().getColor(R.color.dratatia_light_light_grey));
		buttonPoster.setTextColor(getResources().getColor(R.color.dratatia_black));
		buttonPoster.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poster_inaktiv, 0, 0, 0);

		showPosterView = false;

	}

	private void onPosterClick() {
		gridViewPoster.setVisibility(View.VISIBLE);
		movieList.setVisibility(View.GONE);

		buttonPoster.setBackgroundColor(getResources().getColor(R.color.dratatia_light_grey));
		buttonPoster.setTextColor(getResources().getColor(R.color.dratatia_white));
		buttonPoster.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poster_aktiv, 0, 0, 0);
		buttonDetail.setBackgroundColor(getResources().getColor(R.color.dratatia_light_light_grey));
		buttonDetail.setTextColor(getResources().getColor(R.color.dratatia_black));
		buttonDetail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_inaktiv, 0, 0, 0);

		showPosterView = true;


	}

	/**
	 * Replaces whatever the activity's container holds with the movie's detail fragment and adds
	 * the step to the back stack so Back returns to this list; the result is always true.
	 */
	public boolean onClickMovie(long movieID){

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, MovieDetailFragment.newInstance(movieID));
		ft.addToBackStack(null);
		ft.commit();

		return true;
	}

	@Override
	public void setInitialFilter(NavigationMenuItem.MENUTYPE filter) {
		Log.v("MovieFragment", "Filter: "+filter);
		this.filter = filter;
		setData();
	}

	/**
	 * The title and the tracked screen name both follow the filter; any other filter, or none,
	 * leaves an empty title. The cast needs the host activity to be a MainActivity.
	 */
	@Override
	public void onResume() {

		String title = "";
		if(filter != null && filter == NavigationMenuItem.MENUTYPE.MOVIE_TOP){
			Dratatia.trackScreen("Topmovies");
			title = getResources().getString(R.string.menu_movies_top).toUpperCase();
		}
		if(filter != null && filter == NavigationMenuItem.MENUTYPE.MOVIE_COMING_SOON){
			Dratatia.trackScreen("Movies Soon in Cinema");
			title = getResources().getString(R.string.menu_movies_soon).toUpperCase();
		}
		MainActivity activity = (MainActivity)getActivity();
		activity.setActionBarTitle(title);

		super.onResume();
	}

	/**
	 * Chooses the data source from the filter and installs fresh adapters. For example, MOVIE_TOP
	 * on a phone gives the list a MovieAdapter using the top-movie item layout; on a tablet the
	 * same movies go into the top-movie grid, and the list and header are hidden.
	 * MOVIE_COMING_SOON gives the list a MovieAdapter on both layouts, and tablets also fill the
	 * poster grid and show the header buttons.
	 */
	private void setData() {
		if(movieList == null)
			return;

		// Empty default, replaced by the branch that matches the filter.
		List<Movie> movies = new ArrayList<Movie>();
		if(filter != null && filter == NavigationMenuItem.MENUTYPE.MOVIE_TOP){
			movies = DataStore.getInstance().getTopMovies();

			if(isTablet == false){
				movieListAdapter = new MovieAdapter(Dratatia.getAppContext(), R.layout.layout_movielist_topmovie_item, movies, true);
				movieList.setVisibility(View.VISIBLE);
				movieList.setAdapter(movieListAdapter);
			}else{


				topMovieAdapter = new GridTopMovieAdapter(Dratatia.getAppContext(), R.layout.layout_movielist_topmovie_item, movies);
				headerContainer.setVisibility(View.GONE);
				gridMovieList.setVisibility(View.VISIBLE);
				movieList.setVisibility(View.GONE);
				gridMovieList.setAdapter(topMovieAdapter);
			}



		}
		
		if(filter != null && filter == NavigationMenuItem.MENUTYPE.MOVIE_COMING_SOON){
			movies = DataStore.getInstance().getMoviesComingSoon();
			movieListAdapter = new MovieAdapter(Dratatia.getAppContext(), R.layout.layout_movielist_item, movies, true);

			if(isTablet){
				headerContainer.setVisibility(View.VISIBLE);
				gridPosterAdapter = new GridPosterAdapter(getActivity(), R.layout.layout_movielist_poster_item, movies);
				gridViewPoster.setAdapter(gridPosterAdapter);	
				// setData can run again with a new filter, so the top-movie grid made visible by
				// an earlier MOVIE_TOP run is hidden here.
				gridMovieList.setVisibility(View.GONE);
			}else{
				
				// On the phone layout headerContainer is never looked up and stays null, hence the
				// check.
				if(headerContainer != null)
					headerContainer.setVisibility(View.GONE);
				
			}
			movieList.setVisibility(View.VISIBLE);
			movieList.setAdapter(movieListAdapter);
		}
	}



}
