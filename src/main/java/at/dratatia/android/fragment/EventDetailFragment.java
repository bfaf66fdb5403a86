/*
 * Shows one event, looked up by id in the shared DataStore, with its title, date range, picture,
 * description with tappable links, a watchlist toggle, a cinema spinner and a list of its movies
 * and shows. onCreate resolves the event from the "eid" argument. onCreateView then inflates,
 * binds, fills and wires the views in that order, because each step reads fields set by the one
 * before. Picking a cinema reloads the movie adapter, requests program status and rebuilds the abo
 * buttons for that cinema. When SafeModeManager reports the safe mode through onDataReceived,
 * touch guards are installed and the abo section is shown, rebuilt or hidden.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.adapter.MovieEventDetailAdapter;
import at.dratatia.android.adapter.filter.EventDetailCinemaSpinner;
import at.dratatia.android.listener.IOnMovieActionListener;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.SafeModeTicketingListener;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.WatchlistManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements IOnMovieActionListener so the movie adapter can call back into onClickMovie and
 * onClickProgram. Implements SafeModeTicketingListener to receive the safe mode requested in
 * onViewCreated.
 */
public class EventDetailFragment extends Fragment implements IOnMovieActionListener, SafeModeTicketingListener {

	private static final String TAG = EventDetailFragment.class.getSimpleName();
    private DataStore dataStore = DataStore.getInstance();

	private View header;
	private View eventDetailContainer;
	private TextView textEventTitle;
	private TextView textEventDate;
	private ImageView imageEventDetail;
	private TextView textEventLongDesc;
	private CompoundButton switchEventMarker;
	private Spinner spinnerEventCinemas;
	private ListView listMovies;

    private TextView textEventSingleMovie;

	private MovieEventDetailAdapter movieAdapter;
	private Event event;
	private MainActivity mMainActivity;
    /**
     * Set in onCreateView when the fragment layout itself contains the title view. In that case
     * the header views live in eventDetailContainer; otherwise they live in a separately inflated
     * header that becomes the first row of listMovies.
     */
    private boolean isTablet= false;
    private LinearLayout containerEventMarkerContainer;

    private View cinemaSelector;

    private LinearLayout containerAbo;
    private LinearLayout containerAboButtons;
    private EventDetailCinemaSpinner cinemaAdapter;
    /**
     * Null until onDataReceived runs. Every use checks for null, and while it is null the touch
     * guards let touches through and abo buttons keep their default enabled state.
     */
    private SafeMode mSafeMode;

    /**
     * The id is stored under "eid" and read back in onCreate with 0 as the default when the key is
     * absent.
     */
    public static EventDetailFragment newInstance(final long eventId) {
		final EventDetailFragment fragment = new EventDetailFragment();
		final Bundle args = new Bundle();
		args.putLong("eid", eventId);
		fragment.setArguments(args);
		return fragment;
	}
    /**
     * Compares only the calendar day by formatting both dates as day-month-year and comparing the
     * strings. For example, 10:00 and 22:00 on the same day give true, and 23:00 and 01:00 of the
     * next day give false.
     */
    private static boolean areEqualDays(Calendar d1, Calendar d2) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String strD1 = sdf.format(d1.getTime());
        String strD2 = sdf.format(d2.getTime());

        if (strD1.equals(strD2)) {
            return true;
        } else {
            return false;
        }
    }
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final long eventId = getArguments().getLong("eid", 0);
		// Later steps such as bind, setData and onClickProgram dereference event without a null
		// check, so the id must match an event in the store.
		this.event = DataStore.getInstance().getEventWithId(eventId);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		eventDetailContainer = inflater.inflate(R.layout.fragment_event_detail, null);
        // The tablet layout puts the header fields straight into the fragment layout, so finding
        // the title view there is how the layout variant is detected.
        if(eventDetailContainer.findViewById(R.id.textEventDetail_Name) != null)
        {
            isTablet= true;
        }
        else
        {
            header = inflater.inflate(R.layout.layout_event_detail_header, null);
        }
		// bind must run before setData, which writes into the bound views. setData must run before
		// registerListener, so that the initial setChecked and setSelection calls happen before
		// any listener is attached.
		bind();
        setData();
		registerListener();
		return eventDetailContainer;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requested here rather than in onCreate because onDataReceived touches views and
        // cinemaAdapter, which exist only after onCreateView has run.
        SafeModeManager.getInstance().getSafeModeNoTicketing(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
	public void onAttach(final Activity activity) {
		// mMainActivity stays null when the host activity is not a MainActivity.
		mMainActivity = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mMainActivity = null;
		super.onDetach();
	}

	private void bind() {
        listMovies = (ListView) eventDetailContainer.findViewById(R.id.listEventDetail_Movies);
        if(isTablet)
        {
            textEventTitle = (TextView) eventDetailContainer.findViewById(R.id.textEventDetail_Name);
            textEventDate = (TextView) eventDetailContainer.findViewById(R.id.textEventDetail_Date);
            imageEventDetail = (ImageView) eventDetailContainer.findViewById(R.id.imageEventDetail_Image);
            containerEventMarkerContainer = (LinearLayout) eventDetailContainer.findViewById(R.id.containerEventDetail_Marker);
            switchEventMarker = (CompoundButton) eventDetailContainer.findViewById(R.id.toggleEventDetail_Mark);
            textEventSingleMovie = (TextView) eventDetailContainer.findViewById(R.id.textEventDetail_SingleMovieTitle);
            textEventLongDesc = (TextView) eventDetailContainer.findViewById(R.id.textEventDetail_LongDesc);
            spinnerEventCinemas = (Spinner) eventDetailContainer.findViewById(R.id.spinnerEventDetail_Cinema);
        }
        else
        {
            // The header is added here, before setData calls setAdapter on listMovies, which older
            // ListView versions require for header views.
            listMovies.addHeaderView(header);
            textEventTitle = (TextView) header.findViewById(R.id.textEventDetail_Name);
            textEventDate = (TextView) header.findViewById(R.id.textEventDetail_Date);
            imageEventDetail = (ImageView) header.findViewById(R.id.imageEventDetail_Image);
            containerEventMarkerContainer = (LinearLayout) header.findViewById(R.id.containerEventDetail_Marker);
            switchEventMarker = (CompoundButton) header.findViewById(R.id.toggleEventDetail_Mark);
            textEventSingleMovie = (TextView) header.findViewById(R.id.textEventDetail_SingleMovieTitle);
            textEventLongDesc = (TextView) header.findViewById(R.id.textEventDetail_LongDesc);
            spinnerEventCinemas = (Spinner) header.findViewById(R.id.spinnerEventDetail_Cinema);
        }

        // When the event has no programs, the cinema filter container is hidden. The spinner still
        // gets its adapter and selection in setData.
        if(!dataStore.hasEventPrograms(event.getEventId())) {
            cinemaSelector = eventDetailContainer.findViewById(R.id.container_filter_cinema);
            cinemaSelector.setVisibility(View.GONE);
        }

        // The abo containers are looked up in the fragment layout in both the tablet and phone
        // variants.
        containerAbo = (LinearLayout) eventDetailContainer.findViewById(R.id.container_event_detail_abo);
        containerAboButtons = (LinearLayout) eventDetailContainer.findViewById(R.id.container_event_detail_abo_buttons);
	}

	private void setData() {
		textEventTitle.setText(event.getTitle());

        if(event.getStartDate() != null)
        {
            // With a start of 1 March and an end of 3 March, the text is the two UI date strings
            // joined by "-". If the end is missing or on the same day, only the start date is
            // shown. If there is no start date, the text is not set at all.
            if(event.getEndDate() != null && !areEqualDays(event.getStartDate(), event.getEndDate()))
            {
                String twodates = CommonUtils.getDateStringForUI(event.getStartDate()) + "-" + CommonUtils.getDateStringForUI(event.getEndDate());
                textEventDate.setText(twodates);
            } else
            {
                textEventDate.setText(CommonUtils.getDateStringForUI(event.getStartDate()));
            }
        }
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(event.getPicture(), imageEventDetail, CommonUtils.getListImageOptions());

        // The toggle is only offered to logged-in users. Its checked state is set before
        // registerListener runs, so showing the current state sends no watchlist request.
        if(UserManager.getInstance().isLoggedIn()) {
            final boolean isOnWatchlist = UserManager.getInstance().getUser().isEventInWatchList(event);
            switchEventMarker.setChecked(isOnWatchlist);
        } else {
            containerEventMarkerContainer.setVisibility(View.GONE);
        }

		cinemaAdapter = new EventDetailCinemaSpinner(new ArrayList<>(DataStore.getInstance().getCinemasForEvent(event)));
        spinnerEventCinemas.setAdapter(cinemaAdapter);
        // read last selected cinema from the event list filter
        final long cinemaID = DataStore.getInstance().getFilter(EventFragment.class.getName()).getCinemaId();
        final int preSelectedValue = cinemaAdapter.getItemPosition(cinemaID);
        spinnerEventCinemas.setSelection(preSelectedValue);

        // The adapter starts on the preselected cinema. It gets mSafeMode, which is still null on
        // the first view creation, so viewForSafeMode passes the real value later through
        // setSafeMode.
        movieAdapter = new MovieEventDetailAdapter(getActivity(), EventDetailFragment.class.getName(), this, event.getEventId(), cinemaID, true, mSafeMode);
		listMovies.setAdapter(movieAdapter);

        showSingleMovie();

        // turn plain URLs in the description into links
        final String regex = "(?<!href=\")http(s)?://([\\w+?\\.\\w+])+([a-zA-Z0-9\\~\\!\\@\\#\\$\\%\\^\\&amp;\\*\\(\\)_\\-\\=\\+\\\\\\/\\?\\.\\:\\;\\'\\,]*)?";
        String description = event.getLongDescription();
        // The negative lookbehind in the regex skips URLs that already follow href=", so existing
        // anchors in the HTML description are not wrapped a second time.
        final Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNIX_LINES);
        // $0 is the whole match, so each plain URL becomes an anchor whose target and text are
        // that URL. Html.fromHtml then turns the markup into spans.
        description= pattern.matcher(description).replaceAll("<a href=\"$0\">$0</a>");
		textEventLongDesc.setText(Html.fromHtml(description));
        // Without LinkMovementMethod the URL spans would be drawn but taps on them would not open
        // the links.
        textEventLongDesc.setMovementMethod(LinkMovementMethod.getInstance());
	}

    /**
     * Builds one button per abo id stored for the given cinema. When the event is not an abo, has
     * no abo map, or has no entry for this cinema, the section is hidden instead.
     */
    private void setAboButtons(final long cinemaId) {
        if(event.getAboIds() != null && event.isAbo() && event.getAboIds().containsKey(cinemaId)) {

            // The container is cleared first, because this runs again on every cinema selection
            // and on each safe mode update; otherwise buttons would pile up.
            containerAboButtons.removeAllViews();

            List<String> aboIds = event.getAboIds().get(cinemaId);

            int count = 1;
            for (final String aboId : aboIds) {

                Button button = new Button(getActivity());
                // The label number counts from 1 in list order. For example, two abo ids give
                // buttons formatted with 1 and 2.
                button.setText(String.format(getString(R.string.eventdetail_buy_abo), count));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Safe mode is checked again on tap rather than trusting the state from
                        // when the button was built. Ticketing opens if level 2 is allowed and
                        // ticketing is not blocked.
                        SafeModeManager.getInstance().getSafeModeNoTicketing(new SafeModeTicketingListener() {
                            @Override
                            public void onDataReceived(SafeMode safeMode, boolean noTicketing) {
                                if (safeMode.isAllowedForLevelNoToast(SafeMode.LEVEL_2) && !noTicketing) {
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.replace(R.id.container, WebTicketingFragment.newInstance(cinemaId, aboId));
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            }
                        });
                    }
                });

                // A button is disabled only once a safe mode is known and denies level 2; before
                // that it keeps its default enabled state.
                if(mSafeMode != null) {
                    button.setEnabled(mSafeMode.isAllowedForLevelNoToast(SafeMode.LEVEL_2));
                }
                containerAboButtons.addView(button);

                count++;
            }

            // With no safe mode known yet, the section's visibility is left as it was;
            // onDataReceived calls this method again once the safe mode arrives.
            if(mSafeMode != null) {
                if(mSafeMode.isAllowedForLevelNoToast(SafeMode.LEVEL_2)) {
                    containerAbo.setVisibility(View.VISIBLE);
                } else {
                    containerAbo.setVisibility(View.GONE);
                }
            }


        } else {
            containerAbo.setVisibility(View.GONE);
        }

    }

    /**
     * The single-movie title is shown only when the adapter holds exactly one item; zero or
     * several items hide it. It is called again after each cinema change because updateData can
     * change the count.
     */
    private void showSingleMovie() {
        if(movieAdapter.getCount() == 1) {
            textEventSingleMovie.setText(movieAdapter.getItem(0).getTitle());
            textEventSingleMovie.setVisibility(View.VISIBLE);
        } else {
            textEventSingleMovie.setVisibility(View.GONE);
        }
    }

    private void registerListener() {
        spinnerEventCinemas.setOnItemSelectedListener
                (new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Each selection does four things. It requests program status for this
                        // cinema and event, reloads the movie adapter, refreshes the single-movie
                        // title and rebuilds the abo buttons.
                        final long currentCinemaId = cinemaAdapter.getItem(position).getCenterId();
                        Log.v(TAG, "Filter:Cinema:" + cinemaAdapter.getItem(position).getName() + "(" + position + ")");
                        // The result comes back through StatusUpdateListener, which applies it to
                        // movieAdapter.
                        DataStore.getInstance().getProgramStatus(currentCinemaId, event.getEventId(), new StatusUpdateListener());
                        movieAdapter.updateData(cinemaAdapter.getItem(position).getCenterId());
                        showSingleMovie();
                        setAboButtons(currentCinemaId);
                    }
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


        // The local user's watchlist is changed only in onRequestSuccess, after the server request
        // has succeeded. A failed request leaves the local list unchanged.
        switchEventMarker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, final boolean inWatchList)
            {
                Log.v("moviedetail", "toogle:" + inWatchList);
                if (inWatchList)
                {
                    Log.v(TAG, "add movie from watchlist");
                    final WatchlistManager wm = WatchlistManager.getInstance();
                    wm.addEventToWatchlist(event.getEventId(), new RequestListener<Boolean>() {
                        @Override
                        public void onRequestFailure(SpiceException e) {

                        }

                        @Override
                        public void onRequestSuccess(Boolean aBoolean) {
                            UserManager.getInstance().getUser().addEventToWatchList(event);
                        }
                    });
                }
                else
                {
                    Log.v(TAG, "remove movie from watchlist");
                    final WatchlistManager wm = WatchlistManager.getInstance();
                    wm.deleteEventFromWatchlist(event.getEventId(), new RequestListener<Boolean>() {
                        @Override
                        public void onRequestFailure(SpiceException e) {

                        }

                        @Override
                        public void onRequestSuccess(Boolean aBoolean) {
                            UserManager.getInstance().getUser().removeEventFromWatchList(event);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {

        // The screen is tracked as "Event " followed by the title, and only when both the event
        // and its title are present.
        if(event != null && event.getTitle() != null) {
            Dratatia.trackScreen("Event " + event.getTitle());
        }

        super.onResume();
    }

	@Override
	public boolean onClickMovie(final long movieID) {
		Log.v(TAG, "click on movie " + movieID);
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, MovieDetailFragment.newInstance(movieID));
		ft.addToBackStack(null);
		ft.commit();
		return true;
	}

	@Override
	public boolean onClickProgram(long programID, long cinemaId) {
        // Looks up the program by id within the given cinema. It then opens web ticketing with the
        // program's center id, main id, formatted date and program id.
        final Program p = DataStore.getInstance().getProgramByID(programID, cinemaId);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, WebTicketingFragment.newInstance(p.getCenterId(), p.getMainId(), CommonUtils.getDateString(p.getDateTime()),p.getProgramId()));
        ft.addToBackStack(null);
        ft.commit();
		return true;
	}

    /**
     * On failure the status request is only logged. On success the status goes into the movie
     * adapter and the list is redrawn, unless the adapter does not exist yet.
     */
    private final class StatusUpdateListener implements
            RequestListener<ProgramStatusResult> {

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            Log.e(TAG, "request failed!", spiceException);
        }

        @Override
        public void onRequestSuccess(final ProgramStatusResult result) {
            if (movieAdapter != null) {
                movieAdapter.setProgramStatus(result);
                movieAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each touch listener returns true to consume the touch, which blocks the control, only when a
     * safe mode is known and denies the level. The toggle needs level 1, while the spinner and the
     * abo section need level 2. The listeners read mSafeMode at touch time, so later updates take
     * effect without installing them again.
     */
    private void viewForSafeMode() {
        if(switchEventMarker != null) {
            switchEventMarker.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Inside onTouch, the parameter named event is the MotionEvent and hides the
                    // event field.
                    return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1);
                }
            });
        }

        if(spinnerEventCinemas != null){
            spinnerEventCinemas.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_2);
                }
            });
        }

        if(movieAdapter != null) {
            // The adapter was built in setData before the safe mode was known, so it gets the
            // current value here.
            movieAdapter.setSafeMode(mSafeMode);
        }

        if(containerAbo != null) {
            containerAbo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_2);
                }
            });
        }
    }

    @Override
    public void onDataReceived(SafeMode safeMode, boolean noTicketing) {
        mSafeMode = safeMode;
        viewForSafeMode();
        // A blocked-ticketing result hides the subscription section. Otherwise setAboButtons
        // decides again for the chosen cinema, now that the safe mode is known.
        if (noTicketing) {
            if (containerAbo != null) {
                containerAbo.setVisibility(View.GONE);
            }

        } else {
            if (containerAbo != null) {
                // Uses the cinema selected in the spinner right now, so the abo buttons match the
                // current selection rather than the one at setData time.
                setAboButtons(cinemaAdapter.getItem(spinnerEventCinemas.getSelectedItemPosition()).getCenterId());
            }

        }
    }
}
