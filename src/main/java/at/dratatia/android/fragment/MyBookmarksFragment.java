/*
 * Shows the user's watchlist as a single list: a movies section followed by an events section.
 * Tapping a row opens the matching detail fragment. bindData builds two empty adapters, joins them
 * through a MergeAdapter with a section header before each, and starts the watchlist request.
 * WatchlistListener then fills both adapters when the User arrives, or replaces the empty-list
 * text if the request fails. bindView must run before bindData because bindData attaches the
 * merged adapter to the list that bindView finds.
 */
package at.dratatia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.adapter.EventAdapter;
import at.dratatia.android.adapter.MergeAdapter;
import at.dratatia.android.adapter.MovieAdapter;
import at.dratatia.android.adapter.SectionAdapter;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.User;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

import java.util.ArrayList;
import java.util.List;

public class MyBookmarksFragment extends Fragment{
	private static final String TAG = MyBookmarksFragment.class.getSimpleName();
	/**
	 * Static, so it is shared by all instances; bindView fills it and the listener reads it back
	 * on success.
	 */
	private static String emptyViewText;

	private ListView reminderListView;
	
	private MergeAdapter mergeAdapter;
	private MovieAdapter movieAdapter;
	private EventAdapter eventAdapter;
	
	private View reminderContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		reminderContainer = inflater.inflate(R.layout.fragment_reminder, null);
		bindView();
		bindData();
		registerListener();

		return reminderContainer;
	}
	
	@Override
	public void onResume() {
		
		Dratatia.trackScreen("Watchlist");
		String title = getResources().getString(R.string.menu_profile_remember).toUpperCase();
		MainActivity activity = (MainActivity)getActivity();
		activity.setActionBarTitle(title);
				
		super.onResume();
	}

	private void bindView() {

		reminderListView = (ListView)reminderContainer.findViewById(R.id.reminder_list);

		emptyViewText = getString(R.string.emptyview_default_title); 


	}

	private void bindData() {

		// The adapters start empty so the list can be attached at once; the listener fills these
		// same adapters in place later.
		List<Movie> movies =  new ArrayList<Movie>();
		List<Event> events = new ArrayList<Event>();
		movieAdapter = new MovieAdapter(getActivity(), R.layout.layout_movielist_item, movies, false);
		eventAdapter = new EventAdapter(getActivity(), R.layout.layout_eventlist_item, events);
		
		mergeAdapter = new MergeAdapter();
		// The order of addAdapter calls fixes the row order: movie header, movies, event header,
		// events.
		mergeAdapter.addAdapter(new SectionAdapter(getActivity(), R.layout.layout_reminder_section_item, getString(R.string.menu_movies), movieAdapter));
		mergeAdapter.addAdapter(movieAdapter);
		mergeAdapter.addAdapter(new SectionAdapter(getActivity(), R.layout.layout_reminder_section_item, getString(R.string.menu_events), eventAdapter));
		mergeAdapter.addAdapter(eventAdapter);

		// Shown while the merged list has no items; the listener may replace it with a failure
		// text.
		mergeAdapter.setNoItemsText(getString(R.string.emptyview_default_title));
		
		reminderListView.setAdapter(mergeAdapter);

		// Asynchronous; the list stays empty until WatchlistListener receives the result.
		DataStore.getInstance().mWatchlistManager.getWatchlist(new WatchlistListener());

	}

	private void registerListener() {
		
		reminderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int absolutePosition, long l) {
				Log.v(TAG, "click on event: "+mergeAdapter.getItemViewType(absolutePosition));
				Log.v(TAG, "get viewcount: "+mergeAdapter.getViewTypeCount());
				Log.v(TAG, view.getId()+"==2130903130");

				// The merged adapter's view type decides which holder the row tag is cast to: type
				// 1 is read as a movie row, every other type as an event row, and onClickEvent
				// does nothing for a null tag.
				if(mergeAdapter.getItemViewType(absolutePosition) == 1)
					onClickMovie((MovieAdapter.MovieHolder)view.getTag());
				else
					onClickEvent((EventAdapter.EventHolder)view.getTag());
			}
		});

	}
	
	private void onClickMovie(MovieAdapter.MovieHolder holder) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, MovieDetailFragment.newInstance(holder.movieId));
		ft.addToBackStack(null);
		ft.commit();
	}

	private void onClickEvent(EventAdapter.EventHolder holder) {
		if(holder !=null){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.container, EventDetailFragment.newInstance(holder.eventId));
			ft.addToBackStack(null); 
			ft.commit();
		}
	}

	/**
	 * Receives the watchlist request started in bindData and updates the adapters that bindData
	 * created.
	 */
	private final class WatchlistListener implements RequestListener<User> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// On failure the list stays empty and says that no data could be reached.
			Log.e(TAG, "request failed!", spiceException);
			// getString needs the fragment to be attached to an activity, so the failure text is
			// set only while it is added.
			if(isAdded())
				mergeAdapter.setNoItemsText(getString(R.string.emptyview_not_data_reachable));

		}

		@Override
		public void onRequestSuccess(User user) {
			if(!isDetached())
				mergeAdapter.setNoItemsText(emptyViewText);

			Log.v(TAG, "get watchlist with"+user.getMovieWatchlist().size()+"/"+user.getEventWatchlist().size());
			
			// Each adapter is cleared before adding, so a repeated result replaces the rows
			// instead of appending. Notifying both parts and then the merged adapter refreshes the
			// combined list.
			movieAdapter.clear();
			for(Movie m : user.getMovieWatchlist())
				movieAdapter.add(m);

			movieAdapter.notifyDataSetChanged();

			eventAdapter.clear();
			for(Event e : user.getEventWatchlist())
				eventAdapter.add(e);


			eventAdapter.notifyDataSetChanged();

			mergeAdapter.notifyDataSetChanged();
		}

	}

}
