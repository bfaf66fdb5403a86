/*
 * Lists events filtered by cinema, as a list on phones or a grid on tablets, and opens
 * EventDetailFragment for a tapped event. onCreateView inflates the layouts and detects a tablet
 * by the presence of the grid view. onViewCreated then fills the adapters and registers listeners,
 * in that order. The chosen cinema id is saved in the DataStore filter under this class name,
 * which EventDetailFragment reads to preselect its own cinema.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.adapter.EventAdapter;
import at.dratatia.android.adapter.GridEventAdapter;
import at.dratatia.android.adapter.filter.CinemaSpinnerAdapter;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.UserManager;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class EventFragment extends Fragment {

	private static final String TAG = EventFragment.class.getSimpleName();
    private DataStore dataStore = DataStore.getInstance();

    private View eventContainer;
    private ListView eventListView;
    private GridView gridEventView;

    private View filterView;

    private Spinner cinemaSpinner;

    private CinemaSpinnerAdapter cinemaAdapter;
    private LinearLayout headerContainer;

    private EventAdapter eventAdapter;
	private GridEventAdapter gridEventAdapter;

    private List<Event> eventList;
    private boolean isTablet = false;
	private int defaultEventSelectorID = -1;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        eventContainer = inflater.inflate(R.layout.fragment_event_list, null);
        // The filter row is inflated on its own. On phones it becomes the list header and on
        // tablets it goes into headerContainer, in both cases only when there is more than one
        // cinema.
        filterView = inflater.inflate(R.layout.layout_filter_eventlist, null);
        if(eventContainer.findViewById(R.id.gridview_event_list) != null){
            isTablet= true;
            gridEventView = (GridView) eventContainer.findViewById(R.id.gridview_event_list);
            headerContainer = (LinearLayout) eventContainer.findViewById(R.id.container_event_header);
            // Tablets start the grid with the same 0L query that setData uses for the phone list.
            eventList = DataStore.getInstance().getEventsForCinemaId(0L);
		}
        bindView();
        return eventContainer;
	}

    @Override
    public void onResume() {

        Dratatia.trackScreen("Events");

        String title = getResources().getString(R.string.menu_events).toUpperCase();
        ((MainActivity) getActivity()).setActionBarTitle(title);
        super.onResume();
    }

    @Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// setData creates the adapters and sets the spinner selection before registerListener
		// runs, so the selection listener never finds a missing adapter.
		setData();
		
		registerListener();
		super.onViewCreated(view, savedInstanceState);
	}

	private void bindView() {
        eventListView = (ListView) eventContainer.findViewById(R.id.event_list);
        // The spinner is bound even when the header is not added, so setData and registerListener
        // can always use it.
        if (DataStore.getInstance().getCinemas().size() > 1) {
            eventListView.addHeaderView(filterView);
        }
        cinemaSpinner = (Spinner) filterView.findViewById(R.id.spinner_event_cinema);
	}

	private void registerListener() {
		cinemaSpinner.setOnItemSelectedListener
		(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Both branches save the cinema id in the shared filter and refill their own
				// adapter with that cinema's events. They differ only in which adapter they use
				// and in the log line.
				if(isTablet){
                    long cinemaId = cinemaAdapter.getItem(position).getCenterId();
                    dataStore.getFilter(EventFragment.class.getName()).setCinemaId(cinemaId);
                    gridEventAdapter.clear();
                    for (final Event e: DataStore.getInstance().getEventsForCinemaId(cinemaId)) {
                        gridEventAdapter.add(e);
                    }
                    gridEventAdapter.notifyDataSetChanged();
				}
                else {
                    Log.v(TAG, "Filter:Cinema:" + cinemaAdapter.getItem(position).getName() + "(" + position + ")");
                    long cinemaId = cinemaAdapter.getItem(position).getCenterId();
                    dataStore.getFilter(EventFragment.class.getName()).setCinemaId(cinemaId);
                    eventAdapter.clear();
                    for (final Event e: DataStore.getInstance().getEventsForCinemaId(cinemaId)) {
                        eventAdapter.add(e);
                    }
                    eventAdapter.notifyDataSetChanged();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				Log.v(TAG, "nothing selected");
			}
		});
		if(isTablet)
        {
            gridEventView.setOnItemClickListener
                    (new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // Grid cells carry a GridEventAdapter.EventHolder as their tag, which
                            // supplies the event id.
                            final GridEventAdapter.EventHolder holder = (GridEventAdapter.EventHolder) v.getTag();
                            onClickEvent(holder.eventID);
                        }
                    });
        }
		eventListView.setOnItemClickListener
				(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
						final EventAdapter.EventHolder holder = (EventAdapter.EventHolder) v.getTag();
						// the cinema filter row at the top has no holder and opens no event
						if (holder != null)
							onClickEvent(holder.eventId);
					}
				});
	}

	private void setData() {
		Log.v(TAG, "set data");
		cinemaAdapter = new CinemaSpinnerAdapter(EventFragment.class.getName());
		cinemaSpinner.setAdapter(cinemaAdapter);
        int startSelection = 0;
        // A member starts at the home cinema, one without it at position 1 (the first cinema).
        if(UserManager.getInstance().isLoggedIn()) {
            // Logged-out users start at position 0. A logged-in user with home cinema 0 starts at
            // position 1; any other home cinema id is looked up in the adapter.
            startSelection = UserManager.getInstance().getUser().getCenterId() == 0 ? 1 : cinemaAdapter.getItemPosition(UserManager.getInstance().getUser().getCenterId());
        }
		cinemaSpinner.setSelection(startSelection);
		if(isTablet)
        {
            gridEventView.setVisibility(View.VISIBLE);
            eventListView.setVisibility(View.GONE);
            gridEventAdapter = new GridEventAdapter(getActivity(), R.layout.layout_grid_event_item, eventList);
            gridEventView.setAdapter(gridEventAdapter);
            // On tablets the filter row goes into headerContainer instead of the list header, and
            // only when there is more than one cinema.
            if (DataStore.getInstance().getCinemas().size() > 1) {
                headerContainer.addView(filterView);
            }
            headerContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            // The phone layout has no grid or header container, so these views can be null here.
            if(gridEventView != null)
                gridEventView.setVisibility(View.GONE);
            eventListView.setVisibility(View.VISIBLE);
            if(headerContainer != null)
                headerContainer.setVisibility(View.GONE);
            eventAdapter = new EventAdapter(getActivity(), R.layout.layout_eventlist_item, DataStore.getInstance().getEventsForCinemaId(0L));
            eventListView.setAdapter(eventAdapter);
        }
	}
			
	/**
	 * Replaces the main container with the event detail and adds the transaction to the back
	 * stack, so Back returns to the list.
	 */
	private void onClickEvent(final long eventId) {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, EventDetailFragment.newInstance(eventId));
		ft.addToBackStack(null);
		ft.commit();
	}
}
