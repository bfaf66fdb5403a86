/*
 * Shows the user's reserved and bought tickets for one cinema in a single list, with a spinner
 * that chooses the cinema. onCreateView finds the views, then bindData builds a merged adapter
 * with two headed sections over DataStore's lists and picks a starting spinner entry. Choosing a
 * cinema stores its id in currentCinemaId and asks DataStore for that cinema's tickets and
 * reservations, and TicketAndReservationListener refills both sections. Row callbacks open a web
 * purchase page, a QR code screen, or a delete confirmation dialog whose successful delete starts
 * the same reload. currentCinemaId is the state shared by the dialog, the reloads and the spinner.
 */
package at.dratatia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.adapter.MergeAdapter;
import at.dratatia.android.adapter.ReservationAdapter;
import at.dratatia.android.adapter.SectionAdapter;
import at.dratatia.android.adapter.TicketAdapter;
import at.dratatia.android.adapter.filter.CinemaSpinnerAdapter;
import at.dratatia.android.listener.IReservationAdapterCallback;
import at.dratatia.android.listener.ITicketAdapterCallback;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.Reservation;
import at.dratatia.android.model.Ticket;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

public class MyTicketFragment extends Fragment implements IReservationAdapterCallback, ITicketAdapterCallback {

    private static final String TAG = MyTicketFragment.class.getSimpleName();

    /**
     * Zero until a real cinema is selected. The reservation adapter is first built with whatever
     * DataStore returns for id 0. Each reload and delete reads the value held at the moment it
     * runs.
     */
    private long currentCinemaId = 0;

    private View ticketContainer;

    /*--- Reservation List */
    private ListView myTicketList;
    /**
     * Joins a header and rows for reservations with a header and rows for tickets. Its no-items
     * text switches to the unreachable message when a load fails.
     */
    private MergeAdapter mergeAdapter;
    private ReservationAdapter reservationAdapter;

    private TicketAdapter ticketAdapter;

    /*--- Favourite Cinema */
    private Spinner cinemaSpinner;
    private CinemaSpinnerAdapter cinemaAdapter;

    // ################################################
    // Android Navigation Callback Methods
    // ################################################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ticketContainer = inflater.inflate(R.layout.fragment_mytickets, null);
        // bindView must run first, because the calls after it dereference the spinner and list
        // that it assigns.
        bindView();
        registerListener();
        bindData();

        return ticketContainer;
    }

    private void bindData() {
        mergeAdapter = new MergeAdapter();

        reservationAdapter = new ReservationAdapter(getActivity(),
                R.layout.layout_tickets_list_item, DataStore.getInstance().getReservations(), this, DataStore.getInstance().getCinemaWithId(currentCinemaId));

        ticketAdapter = new TicketAdapter(getActivity(),
                R.layout.layout_tickets_list_item, DataStore.getInstance().getTickets(), this);

        // Each header is given the adapter of the section it heads. The add order is the on-screen
        // order: reservation header, reservations, ticket header, tickets.
        mergeAdapter.addAdapter(new SectionAdapter(getActivity(),
                R.layout.layout_reminder_section_item, getString(R.string.mytickets_reservedtickets), reservationAdapter));
        mergeAdapter.addAdapter(reservationAdapter);

        mergeAdapter.addAdapter(new SectionAdapter(getActivity(),
                R.layout.layout_reminder_section_item, getString(R.string.mytickets_orderedtickets), ticketAdapter));
        mergeAdapter.addAdapter(ticketAdapter);

        // The online check happens once, at bind time. A later failed request also switches the
        // text to the unreachable message.
        if (CommonUtils.isOnline()) {
            mergeAdapter.setNoItemsText(getString(R.string.emptyview_default_title));
        } else {
            mergeAdapter.setNoItemsText(getString(R.string.emptyview_not_data_reachable));
        }

        myTicketList.setAdapter(mergeAdapter);

        // Setting this listener replaces any listener set earlier on the spinner. Each selection
        // of a real cinema updates the reservation adapter's cinema and starts a fresh load for
        // that id, and the result goes to a new TicketAndReservationListener.
        cinemaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                Cinema c = cinemaAdapter.getItem(position);
                // A position with no cinema leaves currentCinemaId, the adapter's cinema and both
                // lists unchanged.
                if (c != null) {
                    currentCinemaId = cinemaAdapter.getItem(position).getCenterId();

                    reservationAdapter.setCinema(DataStore.getInstance().getCinemaWithId(currentCinemaId));
                    DataStore.getInstance().getTicketsAndReservations(currentCinemaId, new TicketAndReservationListener());
                } else {
                    Log.v(TAG, "Filter:Cinema: (no cinema found at position " + position + ")");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // This is created after the listener that reads it. The listener only runs once a
        // selection is reported, and by then this field is set.
        cinemaAdapter = new CinemaSpinnerAdapter(MyTicketFragment.class.getName());
        cinemaSpinner.setAdapter(cinemaAdapter);

        // A member's home cinema is chosen. Without one, index 1 skips the placeholder whenever
        // the adapter has more than one entry.
        if (UserManager.getInstance().getUser().getCenterId() != 0) {
            // For example, if the user's center id is 5, the spinner moves to the position the
            // adapter reports for id 5. That selection reaches the listener above, which loads
            // cinema 5's data.
            cinemaSpinner.setSelection(cinemaAdapter.getItemPosition(UserManager.getInstance().getUser().getCenterId()));
        } else if (cinemaAdapter.getCount() > 1) {
            cinemaSpinner.setSelection(1);
        } else {
            cinemaSpinner.setSelection(0);
        }
    }

    @Override
    public void onResume() {
        // The cast needs the host activity to be a MainActivity. Any other host throws
        // ClassCastException here.
        Dratatia.trackScreen("My Tickets");
        String title = getResources().getString(R.string.menu_profile_tickets).toUpperCase();
        ((MainActivity) getActivity()).setActionBarTitle(title);
        super.onResume();
    }

    private void bindView() {
        cinemaSpinner = (Spinner) ticketContainer.findViewById(R.id.mytickets_favourCinema_spinner);
        myTicketList = (ListView) ticketContainer.findViewById(R.id.mytickets_list);
    }

    private void registerListener() {
        myTicketList.setClickable(true);
        cinemaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                favourCinemaChanged(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    // ################################################
    // UI Events
    // ################################################

    private void favourCinemaChanged(int id) {
        Log.v(TAG, "cinema with id: " + id + " selected");
        mergeAdapter.notifyDataSetChanged();
    }


    @Override
    public void onBuyReservation(long reservationId) {
        // UI Update Buy Reservation in WebVIEW
        mergeAdapter.notifyDataSetChanged();

        // Swaps the contents of R.id.container for the purchase page of this reservation. Because
        // the transaction is added to the back stack, pressing back returns to this list.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, WebTicketingFragment.newInstance(reservationId));
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onDeleteReservation(long reservationId) {
        // Open Dialog and start DataStore Request
        DeleteDialogFragment newFragment = new DeleteDialogFragment(currentCinemaId, reservationId, new DeleteReservationListener());
        // Setting the target lets a dialog that the framework recreates rebuild its listener from
        // this fragment. The listener passed to the constructor is not kept in the arguments, so
        // it would otherwise be lost.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onShowTicket(String ticketId) {
        // UI open QR-Code Fragment
        openQRCode(ticketId);
    }

    private void openQRCode(String id) {
        // Opens the QR code screen for this ticket id in the same container. The back stack entry
        // lets back return here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, QRCodeFragment.newInstance(id));
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Dialog Callback to handle the Dialog Ok/Cancel Events
     */
    public static class DeleteDialogFragment extends DialogFragment {
        /**
         * These fields are filled by the three-argument constructor. A dialog that the framework
         * made anew takes the ids from its arguments and a listener of its target, the ticket list.
         */
        private long cinemaId;
        private long reservationId;
        private DeleteReservationListener mListener;

        /**
         * The framework uses this no-argument form when it recreates the dialog. The fields are
         * then filled in onCreateDialog from the arguments and the target fragment.
         */
        public DeleteDialogFragment() {
        }

        /**
         * The ids are written both to fields and to the arguments bundle. Only the bundle survives
         * when the dialog is recreated.
         */
        public DeleteDialogFragment(long centerId, long reservationId, DeleteReservationListener listener) {
            this.cinemaId = centerId;
            this.reservationId = reservationId;
            this.mListener = listener;
            Bundle args = new Bundle();
            args.putLong("cinemaId", centerId);
            args.putLong("reservationId", reservationId);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog must have been given arguments, as the three-argument constructor does;
            // without them getArguments() returns null here. Reading the ids from the bundle gives
            // the same ids on both construction paths.
            cinemaId = getArguments().getLong("cinemaId");
            reservationId = getArguments().getLong("reservationId");
            if (mListener == null) {
                // The target must be a MyTicketFragment. The new listener is bound to that
                // fragment, so its reload reads that fragment's currentCinemaId.
                mListener = ((MyTicketFragment) getTargetFragment()).new DeleteReservationListener();
            }
            return new AlertDialog.Builder(getActivity(), R.style.DialogDratatiaTheme)
                    .setMessage(R.string.mytickets_dialog_delete)
                    .setPositiveButton(R.string.mytickets_dialog_delete_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The delete runs asynchronously. The AlertDialog closes on
                                    // the button press, and mListener handles the result later.
                                    DataStore.getInstance().deleteReservation(cinemaId, reservationId, mListener);
                                }
                            }
                    )
                    .setNegativeButton(R.string.mytickets_dialog_delete_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    DeleteDialogFragment.this.dismiss();
                                }
                            }
                    )
                    .create();
        }
    }

    // ################################################
    // DataStore Callback Methods
    // ################################################

    //Callback Methods
    private final class TicketAndReservationListener implements RequestListener<Boolean> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "request failed!", spiceException);

            // mergeAdapter is only set in bindData, so this check covers a result that arrives
            // before the view is bound.
            if (mergeAdapter != null)
                mergeAdapter.setNoItemsText(getString(R.string.emptyview_not_data_reachable));
        }

        @Override
        public void onRequestSuccess(Boolean complete) {
            // Only a true result refreshes the lists. A false result leaves both sections as they
            // were.
            if (complete) {

                if (reservationAdapter != null) {
                    // Each adapter is emptied and then refilled from DataStore's current lists.
                    // After both are filled, the merged adapter is told once to redraw.
                    reservationAdapter.clear();
                    for (Reservation r : DataStore.getInstance().getReservations()) {
                        reservationAdapter.add(r);
                    }
                }

                if (ticketAdapter != null) {
                    ticketAdapter.clear();
                    for (Ticket t : DataStore.getInstance().getTickets()) {
                        ticketAdapter.add(t);
                    }
                }

                // One notification after both refills redraws headers and rows together.
                if (mergeAdapter != null)
                    mergeAdapter.notifyDataSetChanged();
            }
        }
    }

    private final class DeleteReservationListener implements RequestListener<Boolean> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "request failed!", spiceException);
        }

        @Override
        public void onRequestSuccess(Boolean complete) {
            // For example, deleting a reservation while cinema 5 is selected reloads cinema 5's
            // tickets and reservations. Both sections are then refilled through
            // TicketAndReservationListener.
            if (complete) {
                // After remove Call GetReservation again
                DataStore.getInstance().getTicketsAndReservations(currentCinemaId, new TicketAndReservationListener());
            }
        }
    }
}
