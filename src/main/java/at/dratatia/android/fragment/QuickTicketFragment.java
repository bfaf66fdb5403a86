/*
 * Shows a quick-ticket form of four spinners (cinema, movie, date, time) that edits a Filter kept
 * in the DataStore under this class's name, with submit and reset controls. onCreateView inflates
 * the layout, then binds the views, then builds the adapters, then registers the listeners, in
 * that order because each step uses the spinners the one before found. Each spinner listener
 * writes its choice into the shared filter and calls onFilterChanged, which asks the store to
 * update the filter, refreshes the adapters, re-selects the spinners from the filter and then
 * enables the time spinner and submit button only when enough is chosen. Submit acts only when the
 * filter holds exactly one possible program: it notifies the host activity, which onAttach
 * requires to implement QuickTicketCallBacks, and swaps in a WebTicketingFragment for that
 * program.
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
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.adapter.filter.CinemaSpinnerAdapter;
import at.dratatia.android.adapter.filter.DateSpinnerAdapter;
import at.dratatia.android.adapter.filter.MovieSpinnerAdapter;
import at.dratatia.android.adapter.filter.TimeSpinnerAdapter;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Filter;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.UserManager;

import itpm.dratatia.me.kino.R;

import java.util.Calendar;
import java.util.Iterator;

public class QuickTicketFragment extends Fragment {

    private final static String TAG = QuickTicketFragment.class.getSimpleName();
    /**
     * Host activity, set in onAttach and cleared in onDetach; the submit handler calls it.
     */
    private QuickTicketCallBacks mCallbacks;

    private Spinner cinemaSpinner;
    private Spinner movieSpinner;
    private Spinner dateSpinner;
    private Spinner timeSpinner;
    private Button submitButton;
    private TextView resetButton;

    private View containerQuickTicket;

    private CinemaSpinnerAdapter cinemaAdapter;
    private MovieSpinnerAdapter movieAdapter;
    private DateSpinnerAdapter dateSpinnerAdapter;
    private TimeSpinnerAdapter timeSpinnerAdapter;

    /**
     * Store taken when the fragment is constructed; some methods call DataStore.getInstance()
     * again, and all of them read the filter stored under this class's name.
     */
    private DataStore data = DataStore.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        containerQuickTicket = inflater.inflate(R.layout.fragment_quick_ticket, container, false);
        bindView();
        initAdapter();
        registerListener();
        return containerQuickTicket;
    }

    private void bindView() {
        // If the layout was not inflated, the fields stay null, and the null checks in
        // registerListener skip those spinners.
        if (containerQuickTicket != null) {
            cinemaSpinner = (Spinner) containerQuickTicket.findViewById(R.id.spinnerQTCinema);
            movieSpinner = (Spinner) containerQuickTicket.findViewById(R.id.spinnerQTMovie);
            dateSpinner = (Spinner) containerQuickTicket.findViewById(R.id.spinnerQTDate);
            timeSpinner = (Spinner) containerQuickTicket.findViewById(R.id.spinnerQTTime);

            submitButton = (Button) containerQuickTicket.findViewById(R.id.buttonQTSubmit);
            resetButton = (TextView) containerQuickTicket.findViewById(R.id.buttonQTReset);
        }
    }

    /**
     * Called whenever changes are made to the filter rules or center/movie was changed
     * In addition makes sure that the selection of the spinners always represent selected item of the store
     */
    public void onFilterChanged(){
        // The filter is updated before the adapters are notified; each adapter was constructed
        // with this same key.
        DataStore.getInstance().updateFilter(QuickTicketFragment.class.getName());

        Filter filter = DataStore.getInstance().getFilter(QuickTicketFragment.class.getName());
        cinemaAdapter.notifyDataSetChanged();
        // A cinema ID of 0 means none chosen; for a logged-in user, the spinner then shows the
        // user's center, but the filter keeps 0 here, unlike in onSelectionChanged.
        if (filter.getCinemaId()==0 && UserManager.getInstance().isLoggedIn()) {
            cinemaSpinner.setSelection(cinemaAdapter.getItemPosition(UserManager.getInstance().getUser().getCenterId()));
        }
        else {
            cinemaSpinner.setSelection(cinemaAdapter.getItemPosition(filter.getCinemaId()));
        }

        dateSpinnerAdapter.notifyDataSetChanged();
        // With no date in the filter, the date spinner keeps its current position.
        if (filter.getDate()!=null) {
            dateSpinner.setSelection(dateSpinnerAdapter.getItemPosition(filter.getDate()));
        }

        movieAdapter.notifyDataSetChanged();
        // A movie ID of 0 or less selects position 0.
        if (filter.getMovieId()>0) {
            movieSpinner.setSelection(movieAdapter.getItemPosition(filter.getMovieId()));
        }
        else {
            movieSpinner.setSelection(0);
        }

        // The time spinner's selection is not restored here; checkButtonConstraints may reset it
        // to position 0.
        timeSpinnerAdapter.notifyDataSetChanged();


        checkButtonConstraints();
    }

    private void checkButtonConstraints() {
        Filter filter = DataStore.getInstance().getFilter(QuickTicketFragment.class.getName());
        // disable time selection when cinema, movie or date is not set
        if (filter.getCinemaId() > 0 && filter.getMovieId() > 0 && filter.getDate() != null) {
            timeSpinner.setEnabled(true);
            timeSpinner.setClickable(true);
            // Submit also needs a time. Example: cinema 5, movie 12, a date set and time null
            // leave the time spinner enabled and submit disabled.
            if (filter.getTime()!=null) {
                setSubmitButtonEnabled(true);
            }
            else {
                setSubmitButtonEnabled(false);
            }
        }
        else {
            timeSpinner.setEnabled(false);
            timeSpinner.setClickable(false);
            // If this changes the position, the time listener receives position 0 and clears the
            // filter's time.
            timeSpinner.setSelection(0);
            setSubmitButtonEnabled(false);
        }
    }

    /**
     * Enables or disables the submit button
     * @param enabled
     */
    public void setSubmitButtonEnabled(boolean enabled) {
        // Clickable follows enabled, so a disabled button also takes no clicks.
        submitButton.setEnabled(enabled);
        submitButton.setClickable(enabled);
    }

    /**
     * Applies the current filter values to the spinners and stores defaults into the filter
     */
    public void onSelectionChanged(){
        Filter filter = data.getFilter(QuickTicketFragment.class.getName());
        // The IDs are read before onFilterChanged runs, and the defaults below are applied to
        // these values.
        long movieID = filter.getMovieId();
        long cinemaID = filter.getCinemaId();

        // Remember the current selection before onFilterChanged() updates the filter
        Calendar date = filter.getDate();
        Calendar time= filter.getTime();

        onFilterChanged();

        // Select default cinema if not set and store its ID into the filter
        if (cinemaID==0 && UserManager.getInstance().isLoggedIn()) {
            cinemaID = UserManager.getInstance().getUser().getCenterId();
            cinemaSpinner.setSelection(cinemaAdapter.getItemPosition(cinemaID));
        }
        else {
            cinemaSpinner.setSelection(cinemaAdapter.getItemPosition(cinemaID));
        }
        // The chosen ID is written back, so a default is stored. Example: cinemaID 0 and a
        // logged-in user with center 7 leaves the filter's cinema at 7.
        filter.setCinemaId(cinemaID);

        // Select date from filter or default to the first date entry
        if (date==null) {
            // Position 0 is the no-date entry (the date listener maps it to null), so position 1
            // is the first real date.
            dateSpinner.setSelection(1);
            filter.setDate(dateSpinnerAdapter.getItem(1));
        }
        else {
            dateSpinner.setSelection(dateSpinnerAdapter.getItemPosition(date));
            // The adapter's entry at the matching position is stored, not date itself.
            filter.setDate(dateSpinnerAdapter.getItem(dateSpinnerAdapter.getItemPosition(date)));
        }
        if (time==null) {
            // Position 0 is the no-time entry, which the time listener maps to null.
            timeSpinner.setSelection(0);
        }
        else {
            timeSpinner.setSelection(timeSpinnerAdapter.getItemPosition(time));
        }

        if (movieID>0) {
            movieSpinner.setSelection(movieAdapter.getItemPosition(movieID));
        }
        else {
            movieSpinner.setSelection(0);
        }

        // Runs after the cinema and date have been stored, so the time spinner and submit button
        // reflect the defaults.
        checkButtonConstraints();
    }

    /**
     * Called when the QucikTicketFragment is recreated or comes into the focus
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "on resume quickticket");

        // Select default values
        onFilterChanged();
    }

    /**
     * Helper function to init adapter for spinners
     */
    private void initAdapter() {
        // Every adapter gets the key the filter is stored under. Cinema and date start at position
        // 1 until onResume re-selects them through onFilterChanged.
        cinemaAdapter = new CinemaSpinnerAdapter(QuickTicketFragment.class.getName());
        cinemaSpinner.setAdapter(cinemaAdapter);
        cinemaSpinner.setSelection(1);

        dateSpinnerAdapter = new DateSpinnerAdapter(QuickTicketFragment.class.getName());
        dateSpinner.setAdapter(dateSpinnerAdapter);
        dateSpinner.setSelection(1);

        timeSpinnerAdapter = new TimeSpinnerAdapter(QuickTicketFragment.class.getName());
        timeSpinner.setAdapter(timeSpinnerAdapter);

        movieAdapter = new MovieSpinnerAdapter(QuickTicketFragment.class.getName());
        movieSpinner.setAdapter(movieAdapter);
    }

    /**
     * This function listens to changes on the filter spinners and react in proper way
     * E.g. cinema change -> store new cinema to filter of filter list
     */
    private void registerListener() {
        if (cinemaSpinner!=null) {
            cinemaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.v(TAG, "Filter:Cinema:" + cinemaAdapter.getItem(i).getName() + "(" + i + ")");
                    // Set new filter
                    long cinemaId = cinemaAdapter.getItem(i).getCenterId();
                    Filter filter = data.getFilter(QuickTicketFragment.class.getName());
                    // Only a different cinema updates the filter. onFilterChanged re-selects the
                    // cinema spinner from the filter, and when that fires this listener again, the
                    // IDs match and the call chain stops.
                    if (cinemaId != filter.getCinemaId()) {
                        filter.setCinemaId(cinemaId);
                        onFilterChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        if (dateSpinner!=null) {
            dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Set new filter
                    if (i == 0) {
                        // Position 0 clears the date; any other position stores that entry's
                        // Calendar.
                        data.getFilter(QuickTicketFragment.class.getName()).setDate(null);
                    } else {

                        Log.v(TAG, "Filter:Time:" + dateSpinnerAdapter.getItem(i).getTime());
                        data.getFilter(QuickTicketFragment.class.getName()).setDate(dateSpinnerAdapter.getItem(i));
                        // Logs every date entry at debug level on each date selection.
                        for (int j = 0; j < dateSpinnerAdapter.getCount(); j++) {
                           Log.d(TAG,"dates: "+ CommonUtils.getDateString(dateSpinnerAdapter.getItem(j)));
                        }

                    }
                    onFilterChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        if (timeSpinner!=null) {
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Set new filter
                    if (i == 0) {
                        // Position 0 clears the time; any other position stores that entry's
                        // Calendar.
                        data.getFilter(QuickTicketFragment.class.getName()).setTime(null);
                    } else {

                        Log.v(TAG, "Filter:Time:" + timeSpinnerAdapter.getItem(i).getTime());
                        data.getFilter(QuickTicketFragment.class.getName()).setTime(timeSpinnerAdapter.getItem(i));
                        for (int j = 0; j < timeSpinnerAdapter.getCount(); j++) {
                            Log.d(TAG,"time: "+ CommonUtils.getTimeString(timeSpinnerAdapter.getItem(j)));
                        }

                    }
                    onFilterChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        if (movieSpinner!=null) {
            movieSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Set new filter
                    long movieId = movieAdapter.getItem(i).getMainId();
                    Filter filter = data.getFilter(QuickTicketFragment.class.getName());
                    // Same guard as for the cinema: an unchanged movie ID causes no update.
                    if (movieId != filter.getMovieId()) {
                        filter.setMovieId(movieId);
                        onFilterChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // Submit opens the web ticketing for the single matching program
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Filter filter = DataStore.getInstance().getFilter(QuickTicketFragment.class.getName());

                // We got only one possible program, we can fire the program id to the FragmentWebTicketing
                if(filter.getPossiblePrograms().size() == 1){

                    // The host activity is notified before the transaction. When the count of
                    // possible programs is not exactly one, a click does nothing.
                    mCallbacks.onSubmitQuickticket();



                    Program program = null;
                    // Takes the first element of the collection, which is its only one given the
                    // size check.
                    for(Program po : filter.getPossiblePrograms()){
                        program = po;
                        break;
                    }

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The ticketing fragment receives the program's center ID, main ID, date
                    // string from its date-time, and program ID.
                    ft.replace(R.id.container, WebTicketingFragment.newInstance(
                            program.getCenterId(),
                            program.getMainId(),
                            CommonUtils.getDateString(program.getDateTime()),
                            program.getProgramId()
                    ));
                    // Added to the back stack, so Back returns to this form.
                    ft.addToBackStack(null);
                    ft.commit();


                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "reset form");
                // Reset filter and select the default cinema
                data.resetFilter(QuickTicketFragment.class.getName());
                // A guest user gets cinema 0, which means no cinema chosen.
                long cinemaID = 0;
                if (UserManager.getInstance().isLoggedIn()) {
                    cinemaID = UserManager.getInstance().getUser().getCenterId();
                }
                data.getFilter(QuickTicketFragment.class.getName()).setCinemaId(cinemaID);
                // The first refresh applies the cleared filter with the new cinema; the second,
                // further down, applies the stored date.
                onFilterChanged();

                cinemaSpinner.setSelection(cinemaAdapter.getItemPosition(cinemaID));
                movieSpinner.setSelection(0);
                // The first real date is stored into the filter and applied here too, as the date
                // listener only does so if the position changes.
                dateSpinner.setSelection(1);
                data.getFilter(QuickTicketFragment.class.getName()).setDate(dateSpinnerAdapter.getItem(1));
                onFilterChanged();
                // Clears the time selection last, after both refreshes.
                timeSpinner.setSelection(0);

            }
        });

    }




    /**
     * Callbacks onto the host activity due the submit of the QuickTicket
     */
    public interface QuickTicketCallBacks {
        /**
         * Called by the submit handler just before it opens ticketing for the single possible
         * program.
         */
        void onSubmitQuickticket();
    }


    /**
     * Whenever the Fragment is attached to the activity, the activity is used as callback
     * for the submit of the QuickTicket.
     * @param activity the host activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // ClassCastException.
            mCallbacks = (QuickTicketCallBacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement QuickTicketCall.");
        }

    }

    /**
     * Whenever the fragment is detached from the activity, we have to detach the callbacks
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        mCallbacks = null;
    }
}
