/*
 * Lists cinemas, either all of them or only those nearby, as chosen by the menu type passed to
 * setInitialFilter. The same menu type sets the action bar title and tracked screen name in
 * onResume. setData builds the adapter for the chosen type and runs both from setInitialFilter and
 * from onViewCreated, so whichever happens later fills the list. Tapping a row replaces the main
 * container with a CinemaDetailFragment for that row's center id and adds the change to the back
 * stack.
 */
package at.dratatia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.adapter.CinemaAdapter;
import at.dratatia.android.listener.FilterableFragment;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.menu.NavigationMenuItem.MENUTYPE;

import itpm.dratatia.me.kino.R;

import java.util.ArrayList;
import java.util.List;

public class CinemaFragment extends Fragment implements FilterableFragment {

	private View cinemaContainer;
	private ListView cinemaListView;

	private CinemaAdapter cinemaAdapter;

	/**
	 * Stays null until setInitialFilter; while null, or for any other menu type, no adapter is
	 * built and the title stays empty.
	 */
	private MENUTYPE filter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cinemaContainer = inflater.inflate(R.layout.fragment_cinema_list, null);

		return cinemaContainer;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A retained instance keeps the filter field across configuration changes, so setData on
		// the recreated view uses the same type.
		setRetainInstance(true);

		bindView();
		setData();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		String title = "";

		if(filter != null && filter == MENUTYPE.CINEMA_ALL){
			Dratatia.trackScreen("All Cinemas");
			title = getResources().getString(R.string.menu_cinemas_all).toUpperCase();
		}

		if(filter != null && filter == MENUTYPE.CINEMA_NEAR){
			Dratatia.trackScreen("Cinemas Nearby");
			title = getResources().getString(R.string.menu_cinemas_near).toUpperCase();
		}

		((MainActivity) getActivity()).setActionBarTitle(title);
	}

	private void onClickCinema(long centerId) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Because the transaction is on the back stack, pressing back returns to this list.
		ft.replace(R.id.container, CinemaDetailFragment.newInstance(centerId));
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void setInitialFilter(MENUTYPE filter) {
		Log.v("CinemaFragment", "Filter: " + filter);
		this.filter = filter;
		setData();
	}

	private void bindView() {
		cinemaListView = (ListView) cinemaContainer.findViewById(R.id.cinema_list);

		cinemaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The center id is read from the tag of the clicked row view, not from position;
				// the cast expects that tag to be a Long.
				onClickCinema((Long) view.getTag());
			}
		});
	}

	private void setData() {
		// setInitialFilter can run before the view exists, so this guard skips the work and
		// onViewCreated repeats it.
		if (cinemaListView != null && getActivity() != null) {
			List<Cinema> cinemas = new ArrayList<Cinema>();

			if (filter != null && filter == MENUTYPE.CINEMA_ALL) {
				cinemas = DataStore.getInstance().getCinemas();
				cinemaAdapter = new CinemaAdapter(getActivity(), R.layout.layout_cinema_list_item, cinemas);
			}

			if (filter != null && filter == MENUTYPE.CINEMA_NEAR) {
				cinemas = DataStore.getInstance().getCinemasNearby();
				cinemaAdapter = new CinemaAdapter(getActivity(), R.layout.layout_cinema_list_item, cinemas);
			}

			// When the filter matches neither type, the adapter from an earlier call is set again,
			// or null if none was built.
			cinemaListView.setAdapter(cinemaAdapter);
		}
	}
}
