/*
 * Shows the current movie program as an expandable list filtered by cinema, date, technology and
 * version type, with a poster grid as a second view on tablets. The four spinners read and write
 * one Filter kept in DataStore under this class's name, and each selection change redraws the
 * list; cinema and date changes also fetch program status and the cinema alert text. onViewCreated
 * fixes the order: views are bound, listeners attached, adapters built, then the startup selection
 * restored. A safe mode object that arrives later decides whether the spinners accept touches, and
 * movie or program clicks open detail or ticketing fragments.
 */
package at.dratatia.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.adapter.GridPosterAdapter;
import at.dratatia.android.adapter.MovieExAdapter;
import at.dratatia.android.adapter.filter.CinemaSpinnerAdapter;
import at.dratatia.android.adapter.filter.DateSpinnerAdapter;
import at.dratatia.android.adapter.filter.TechnologySpinnerAdapter;
import at.dratatia.android.adapter.filter.TypeSpinnerAdapter;
import at.dratatia.android.listener.FilterableFragment;
import at.dratatia.android.listener.IOnMovieActionListener;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Filter;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.SafeModeTicketingListener;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.menu.NavigationMenuItem;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

import java.util.Calendar;

public class MovieFilterableFragment extends Fragment implements FilterableFragment,
		IOnMovieActionListener, SafeModeTicketingListener {

	/**
	 * Log tag; the filter key used throughout is the full class name, not this simple name.
	 */
	private final static String TAG = MovieFilterableFragment.class
			.getSimpleName();
	private Spinner typeSpinner;
	private Spinner cinemaSpinner;
	private Spinner technologySpinner;
	private Spinner dateSpinner;
	private ExpandableListView movieList;
	private View movieContainer;
	private MovieExAdapter movieListAdapter;
	private DateSpinnerAdapter dateSpinnerAdapter;
	private CinemaSpinnerAdapter cinemaSpinnerAdapter;
	private TechnologySpinnerAdapter technologySpinnerAdapter;
	private TypeSpinnerAdapter typeSpinnerAdapter;
	private DataStore dataStore = DataStore.getInstance();
	private View filterView;
	private View infoView;
	private Button buttonDetail;
	private Button buttonPoster;
	private GridView posterGridView;
	private GridPosterAdapter gridPosterAdapter;
	/**
	 * Set in onCreateView when the filter layout holds the view mode buttons; it decides whether
	 * the poster grid, its adapter and the two buttons exist, so every use of them is guarded by
	 * this flag.
	 */
	private boolean isTablet = false;
	private TextView infoText;
	/**
	 * Cinema id restored at startup that the cinema spinner must report before its selections are
	 * honoured; -1 (or any value up to 0) means no guard is active.
	 */
	private long forcedCenterId = -1;
	private LinearLayout containerHeader;
	private MainActivity mMainActivity;
	/**
	 * Stays null until onDataReceived runs; while it is null the spinner touch listeners let every
	 * touch through.
	 */
	private SafeMode mSafeMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The three views are inflated without a parent because bindView decides where the filter
		// header and footer go, depending on the layout.
		movieContainer = inflater.inflate(
				R.layout.fragment_moviefilterable_list, null);
		filterView = inflater.inflate(R.layout.layout_filter_movielist, null);
		infoView = inflater.inflate(R.layout.layout_status_info, null);

		// the tablet layout of the filter header contains the view mode buttons
		if (filterView.findViewById(R.id.button_movielist_detail) != null) {
			isTablet = true;
			Log.d(TAG, "is Tablet: find Buttons");
			buttonDetail = (Button) filterView
					.findViewById(R.id.button_movielist_detail);
			buttonPoster = (Button) filterView
					.findViewById(R.id.button_movielist_poster);
		} else {
			Log.d(TAG, "is not Tablet");
		}

		return movieContainer;
	}


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindView must come first because registerListener and setData use the spinners it finds;
        // setData comes last since it builds the adapters the listeners use and then restores the
        // startup selection.
        bindView();
        registerListener();
        setData();

        // Asks for the safe mode asynchronously; the answer arrives in onDataReceived and only
        // then can spinner touches be blocked.
        SafeModeManager.getInstance().getSafeModeNoTicketing(this);
	    super.onViewCreated(view, savedInstanceState);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onAttach(Activity activity) {
        // Holds the activity only when it is a MainActivity, otherwise null; onDetach clears it
        // again.
        mMainActivity = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        mMainActivity = null;
        super.onDetach();
    }

    private void bindView() {
		movieList = (ExpandableListView) movieContainer
				.findViewById(R.id.moviefilterable_list);
		movieList.setGroupIndicator(null);

		// On tablets the filter sits in a fixed container above both list and grid so it stays
		// visible in either view mode; on phones it is a list header and scrolls with the movies.
		if (isTablet) {
			Log.d(TAG, "is Tablet: set the header in the container");
			containerHeader = (LinearLayout) movieContainer
					.findViewById(R.id.container_list_header);
			containerHeader.addView(filterView);
			posterGridView = (GridView) movieContainer
					.findViewById(R.id.gridview_moviefilter_list);
		} else {
			movieList.addHeaderView(filterView);
		}
		movieList.addFooterView(infoView);

		// The online tickets block in the footer starts hidden; the check below decides whether it
		// is shown.
		infoView.findViewById(R.id.container_info_online_tickets).setVisibility(
				View.GONE);
		if ("mne_sr-ME".contains("alb")) {
			infoView.findViewById(R.id.container_info_online_tickets)
					.setVisibility(View.VISIBLE);
		}

		cinemaSpinner = (Spinner) filterView.findViewById(R.id.spinner_cinema);
		dateSpinner = (Spinner) filterView.findViewById(R.id.spinner_date);
		technologySpinner = (Spinner) filterView
				.findViewById(R.id.spinner_technology);
		typeSpinner = (Spinner) filterView.findViewById(R.id.spinner_type);
		infoText = (TextView) filterView.findViewById(R.id.text_info);
	}

	/**
	 * Restores or derives the cinema selection, requests the alert text for that cinema and
	 * re-syncs the other spinners with the stored filter. startup is true only from
	 * initSpinnersFromFilter; the change listeners pass false.
	 */
	private void onFilterChanged(boolean startup) {
		long currentCinemaId = -1;
		String filterName = MovieFilterableFragment.class.getName();

		// A stored cinema id of 0 at startup means none was chosen yet, so a logged-in user's
		// center wins, then the nearest cinema, then the stored 0. This branch does not write the
		// filter; if the spinner position changes, its selection callback stores the cinema.
		if (DataStore.getInstance().getFilter(filterName).getCinemaId() == 0
				&& startup) {

			if (UserManager.getInstance().isLoggedIn()) {
				currentCinemaId = UserManager.getInstance().getUser()
						.getCenterId();
				cinemaSpinner.setSelection(cinemaSpinnerAdapter
						.getItemPosition(currentCinemaId));
			} else {
				Cinema nearestCinema = dataStore.getNearestCinema();
				if (nearestCinema != null) {
					currentCinemaId = nearestCinema.getCenterId();
				} else {
					currentCinemaId = DataStore.getInstance()
							.getFilter(filterName).getCinemaId();
				}

				cinemaSpinner.setSelection(cinemaSpinnerAdapter
						.getItemPosition(currentCinemaId));
			}
		} else if (DataStore.getInstance().getFilter(filterName).getCinemaId() > 0
				&& startup) {
			// A cinema already stored at startup becomes the forced id, so stray spinner callbacks
			// before this selection takes effect cannot overwrite it. Example: stored 7, spinner
			// first reports 3, which is ignored; then it reports 7, which clears the guard.
			forcedCenterId = DataStore.getInstance().getFilter(filterName)
					.getCinemaId();
			currentCinemaId = forcedCenterId;
			cinemaSpinner.setSelection(cinemaSpinnerAdapter
					.getItemPosition(DataStore.getInstance().getFilter(filterName).getCinemaId()));
		} else if (DataStore.getInstance().getFilter(filterName).getCinemaId() > 0) {
			currentCinemaId = DataStore.getInstance().getFilter(filterName).getCinemaId();
			cinemaSpinner.setSelection(cinemaSpinnerAdapter
					.getItemPosition(currentCinemaId));
		}

		// When no branch applied, as for a later call with a stored id of 0, currentCinemaId stays
		// -1 and no alert is requested.
		if (currentCinemaId >= 0) {
			DataStore.getInstance().getAlertForProgram(currentCinemaId,
					new ProgramAlertListener());
		}

		dateSpinnerAdapter.notifyDataSetChanged();
		// A null stored date maps to position 0, which the date listener in turn treats as no
		// date.
		if (DataStore.getInstance().getFilter(filterName).getDate() == null) {
			dateSpinner.setSelection(0);
		} else {
			dateSpinner.setSelection(dateSpinnerAdapter.getItemPosition(DataStore
					.getInstance().getFilter(filterName).getDate()));
		}
		technologySpinnerAdapter.notifyDataSetChanged();
		typeSpinnerAdapter.notifyDataSetChanged();

		// On phones each movie group is opened so its program rows show without a tap.
		if (!isTablet) {
			expandAll();
		}
	}

	/**
	 * Only tablets have the grid adapter, so on phones this does nothing.
	 */
	private void updatePosterView() {
		if (isTablet) {
			gridPosterAdapter.updateData(dataStore
					.getFilteredMovies(MovieFilterableFragment.class.getName()));
		}
	}

	private void expandAll() {
		int count = movieListAdapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			movieList.expandGroup(position);
		}
	}

	private void registerListener() {
        safeModeTouchListener();

		cinemaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v(TAG, "Filter:Cinema:"
						+ cinemaSpinnerAdapter.getItem(position).getName()
						+ "(" + position + ")");
				long cinemaId = cinemaSpinnerAdapter.getItem(position)
						.getCenterId();

				// Once the spinner reports the forced cinema the guard is lifted; that id already
				// equals the stored one, so no reload follows.
				if (forcedCenterId > 0 && forcedCenterId == cinemaId) {
					forcedCenterId = -1;
				}
				if (forcedCenterId <= 0) {
					String filterName = MovieFilterableFragment.class.getName();

					// Work is done only when the cinema really differs from the stored filter, so
					// repeated callbacks for the same id cause no extra requests.
					if (cinemaId != DataStore.getInstance().getFilter(filterName).getCinemaId()) {
						DataStore.getInstance().getFilter(filterName)
								.setCinemaId(cinemaId);
						movieListAdapter.setCinemaId(cinemaId);
						movieListAdapter.notifyDataSetChanged();
						onFilterChanged(false);
						updatePosterView();
						// Cinema changes alter which shows are listed, so sold-out and other
						// status is fetched again for the new filter.
						DataStore.getInstance().getProgramStatus(
								MovieFilterableFragment.class.getName(),
								new StatusUpdateListener());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// NoOP
			}
		});
		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String filterName = MovieFilterableFragment.class.getName();
				Calendar cal;
				// Position 0 stands for no date filter, so it is stored as null.
				if (position == 0) {
					cal = null;
				} else {
					Log.v(TAG,
							"Filter:Time:"
									+ dateSpinnerAdapter.getItem(position)
											.getTime());
					cal = dateSpinnerAdapter.getItem(position);
				}
				// Compares with the stored Calendar by object identity, and only then writes the
				// filter, redraws and fetches status.
				if (cal != DataStore.getInstance().getFilter(filterName)
						.getDate()) {
					DataStore.getInstance().getFilter(filterName)
							.setDate(cal);
					movieListAdapter.notifyDataSetChanged();
					onFilterChanged(false);
					updatePosterView();
					DataStore.getInstance().getProgramStatus(filterName,
							new StatusUpdateListener());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// NoOP
			}
		});
		technologySpinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// Position 0 clears the technology filter as id 0; other positions store the
				// adapter's item id cast to int. Unlike cinema and date, no status request
				// follows.
				if (position == 0) {
					dataStore
					.getFilter(MovieFilterableFragment.class.getName())
					.setTechnologyId(0);
				} else {
					Log.v(TAG, "Filter:Technology:"
							+ technologySpinnerAdapter
							.getItemId(position));
					dataStore
					.getFilter(MovieFilterableFragment.class.getName())
					.setTechnologyId(
							(int) technologySpinnerAdapter
							.getItemId(position));
				}
				movieListAdapter.notifyDataSetChanged();
				updatePosterView();

				if (!isTablet) {
					expandAll();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// NoOP
			}
		});
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 clears the version type with null; otherwise the adapter item at that
				// position becomes the filter value.
				if (position == 0) {
					dataStore
					.getFilter(MovieFilterableFragment.class.getName())
					.setVersionType(null);
				} else {
					Log.v(TAG, "Filter:Technology:" + typeSpinner.getSelectedItem());
					dataStore
					.getFilter(MovieFilterableFragment.class.getName())
					.setVersionType(
							typeSpinnerAdapter.getItem(position));
				}
				movieListAdapter.notifyDataSetChanged();
				updatePosterView();

				if (!isTablet) {
					expandAll();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// NoOP
			}
		});

		if (isTablet) {
			// Grid clicks go through the same path as list movie clicks, opening the detail view
			// for the movie's main id.
			posterGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Log.d(TAG, "click");
							onClickMovie(gridPosterAdapter.getItem(position)
									.getMainId());
						}
					});
			Log.d(TAG, "is Tablet: set click Listners");
			// Detail mode shows the list and hides the grid; the active button gets the light grey
			// background with white text and the other button the lighter grey with black text.
			buttonDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					movieList.setVisibility(View.VISIBLE);
					posterGridView.setVisibility(View.GONE);
					buttonDetail.setBackgroundColor(getResources().getColor(
							R.color.dratatia_light_grey));
					buttonDetail.setTextColor(getResources().getColor(
							R.color.dratatia_white));
					buttonDetail.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_detail_aktiv, 0, 0, 0);
					buttonPoster.setBackgroundColor(getResources().getColor(
							R.color.dratatia_light_light_grey));
					buttonPoster.setTextColor(getResources().getColor(
							R.color.dratatia_black));
					buttonPoster.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_poster_inaktiv, 0, 0, 0);
				}
			});
			// Mirror of the detail button: shows the grid, hides the list and swaps the active
			// colors and icons.
			buttonPoster.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					movieList.setVisibility(View.GONE);
					posterGridView.setVisibility(View.VISIBLE);
					buttonPoster.setBackgroundColor(getResources().getColor(
							R.color.dratatia_light_grey));
					buttonPoster.setTextColor(getResources().getColor(
							R.color.dratatia_white));
					buttonPoster.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_poster_aktiv, 0, 0, 0);
					buttonDetail.setBackgroundColor(getResources().getColor(
							R.color.dratatia_light_light_grey));
					buttonDetail.setTextColor(getResources().getColor(
							R.color.dratatia_black));
					buttonDetail.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_detail_inaktiv, 0, 0, 0);

				}
			});
		}
	}

    /**
     * Blocks touches on the filter spinners while the safe mode does not allow level 1.
     */
    private void safeModeTouchListener() {
        cinemaSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch so the spinner cannot open; it is blocked only
                // once safe mode is known and does not allow level 1. The same rule is repeated
                // for the other three spinners.
                return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1);
            }
        });
        typeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1);
            }
        });
        technologySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1);
            }
        });
        dateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1);
            }
        });
    }

    /**
     * Technology and version type are reset on each view creation, while cinema and date keep
     * their stored values and are restored by onFilterChanged(true).
     */
    private void initSpinnersFromFilter() {
		Filter f = DataStore.getInstance().getFilter(
				MovieFilterableFragment.class.getName());
		f.setTechnologyId(0);
		f.setVersionType(null);
		DataStore.getInstance().updateFilter(
				MovieFilterableFragment.class.getName());
		onFilterChanged(true);
	}

	/**
	 * All four spinner adapters take the same filter key, so they read the same Filter that the
	 * listeners write.
	 */
	private void setData() {
		cinemaSpinnerAdapter = new CinemaSpinnerAdapter(
				MovieFilterableFragment.class.getName());
		cinemaSpinner.setAdapter(cinemaSpinnerAdapter);

		dateSpinnerAdapter = new DateSpinnerAdapter(
				MovieFilterableFragment.class.getName());
		dateSpinner.setAdapter(dateSpinnerAdapter);

		technologySpinnerAdapter = new TechnologySpinnerAdapter(
				MovieFilterableFragment.class.getName());
		technologySpinner.setAdapter(technologySpinnerAdapter);

		typeSpinnerAdapter = new TypeSpinnerAdapter(
				MovieFilterableFragment.class.getName());
		typeSpinner.setAdapter(typeSpinnerAdapter);

		movieListAdapter = new MovieExAdapter(getActivity(), this);
		movieList.setAdapter(movieListAdapter);

        if (isTablet) {
			gridPosterAdapter = new GridPosterAdapter(getActivity(),
					R.layout.layout_movielist_poster_item, dataStore
							.getFilteredMovies(MovieFilterableFragment.class
									.getName()));
			posterGridView.setAdapter(gridPosterAdapter);
		}
        // Must follow adapter creation, since onFilterChanged looks up positions in the spinner
        // adapters and notifies them.
        initSpinnersFromFilter();
	}

	@Override
	public void onResume() {
        Dratatia.trackScreen("Program");
		((MainActivity)getActivity()).setActionBarTitle(getResources()
				.getString(R.string.menu_movies_now).toUpperCase());
		super.onResume();
	}

	@Override
	public void setInitialFilter(NavigationMenuItem.MENUTYPE filter) {
		Log.d("MovieFragment", "Filter: " + filter);
	}

	@Override
	public boolean onClickMovie(long movieID) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, MovieDetailFragment.newInstance(movieID));
        // Added to the back stack so Back returns to this list with the stored filter.
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }

    @Override
    public boolean onClickProgram(long programID, long cinemaId) {
        Log.d(TAG, "clicked on programm with id: " + programID);
        // The program is looked up by both program id and cinema id, and its center, main id,
        // formatted date and program id are handed to the ticketing screen.
        Program program = DataStore.getInstance().getProgramByID(programID, cinemaId);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container,
                WebTicketingFragment.newInstance(
                        program.getCenterId(), program.getMainId(),
                        CommonUtils.getDateString(program.getDateTime()),
                        program.getProgramId()));
        ft.addToBackStack(null);
        ft.commit();
        return true;
	}

    @Override
    public void onDataReceived(SafeMode safeMode, boolean noTicketing) {
        mSafeMode = safeMode;
    }

    /**
     * Shows the alert text for the current cinema above the list; a failed request or an empty or
     * null result hides it.
     */
    private final class ProgramAlertListener implements
			RequestListener<String> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			Log.d(TAG, "request failed!", spiceException);
			infoText.setVisibility(View.GONE);
		}

		@Override
		public void onRequestSuccess(String result) {
			if (infoText != null && result != null && result.length() > 0) {
				infoText.setVisibility(View.VISIBLE);
				// The result is rendered as HTML, and the link movement method makes any links in
				// it tappable.
				infoText.setText(Html.fromHtml(result));
				infoText.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				infoText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the programtable properties (sold out etc)
	 */
	private final class StatusUpdateListener implements
			RequestListener<ProgramStatusResult> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			Log.d(TAG, "request failed!", spiceException);
		}

		@Override
		public void onRequestSuccess(ProgramStatusResult result) {
			// The view may already be gone when the answer arrives, so the adapter is checked
			// before the status is applied and the list redrawn.
			if (movieListAdapter != null) {
				movieListAdapter.setProgramStatus(result);
				movieListAdapter.notifyDataSetChanged();
			}
		}
	}
}
