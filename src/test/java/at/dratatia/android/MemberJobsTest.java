/*
 * Drives the member screens of MainActivity (settings, My tickets, QR codes and the watchlist)
 * against the test portal, logged in as portal user 501. Each test checks both what the screens
 * show and what the portal has stored through anna(). Helpers find adapter positions and rows by
 * predicate, select a cinema in the tickets spinner and wait for its bookings, and read the QR
 * bitmap. Rows come straight from the list adapters' getView, so buttons on them reach the
 * adapter's own listeners. Asynchronous effects are awaited through AppHost.waitUntil, often by
 * polling ShadowLog for the messages the fragments log.
 */
package at.dratatia.android;

import static at.dratatia.android.AppHost.text;
import static at.dratatia.android.AppHost.shown;
import static at.dratatia.android.AppHost.chooseInMenu;
import static at.dratatia.android.AppHost.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.Util.Config;
import at.dratatia.android.fragment.EventDetailFragment;
import at.dratatia.android.fragment.HomeFragment;
import at.dratatia.android.fragment.MovieDetailFragment;
import at.dratatia.android.fragment.QRCodeFragment;
import at.dratatia.android.fragment.UserInformationFragment;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Reservation;
import at.dratatia.android.model.Ticket;
import at.dratatia.android.model.User;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import itpm.dratatia.me.kino.R;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    private static PortalServer.User anna() {
        // The live portal record for user 501, so tests can both change it before a screen loads
        // and read the portal's state afterwards.
        return AppHost.PORTAL.getUsers().get("501");
    }

    private static void goBack(MainActivity activity) {
        // The wait that follows lets the fragment change from the back press settle before the
        // next lookup.
        activity.onBackPressed();
        AppHost.waitUntil(() -> true);
    }

    private static int position(ListView list, Predicate<Object> item) {
        // A linear scan of the adapter, returning the first matching position or -1 when nothing
        // matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.test(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the first matching entry, made by the list's adapter as the list makes it. */
    private static View row(ListView list, Predicate<Object> item) {
        return list.getAdapter().getView(position(list, item), null, list);
    }

    /** Taps delete on the first reservation's row, so its dialog opens, and returns its id. */
    private static long tapDelete(ListView bookings) {
        // The id is read before the click, while the reservation is still in the list.
        long id = ((Reservation) bookings.getAdapter().getItem(position(bookings, o -> o instanceof Reservation))).getReservationId();
        row(bookings, o -> o instanceof Reservation).findViewById(R.id.buttonTicketDelete).performClick();
        AppHost.waitUntil(() -> true);
        return id;
    }

    /** Chooses the cinema on My tickets and waits until its bookings show. */
    private static ListView chooseCinema(MainActivity activity, long centerId) {
        Spinner spinner = activity.findViewById(R.id.mytickets_favourCinema_spinner);
        ListView list = activity.findViewById(R.id.mytickets_list);
        // The loop doesn't stop at a match; the last matching entry is the one selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Cinema) spinner.getItemAtPosition(i)).getCenterId() == centerId) {
                spinner.setSelection(i);
            }
        }
        // Returns only once a ticket of that cinema is listed, so the chosen cinema must have at
        // least one ticket.
        AppHost.waitUntil(() -> position(list, o -> o instanceof Ticket && ((Ticket) o).getCinemaId() == centerId) >= 0);
        return list;
    }

    /** The QR code image on the screen, null until it shows. */
    private static Bitmap qrCode(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.image_qr_code);
        // Null unless the QR fragment is on screen and its image has a drawable; the cast assumes
        // that drawable is a BitmapDrawable.
        return shown(activity) instanceof QRCodeFragment && image.getDrawable() != null ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static void settingsSent(int updates) {
        // Counts successful-update log lines across the whole test, so callers pass the running
        // total they expect, not the number of new updates.
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("SettingFragment").stream()
                .filter(log -> log.msg.equals("user updated successful")).count() >= updates);
    }

    @Test
    public void settingsShowTheMemberKeepHerChangesAndOpenTheAboutDialog() throws Exception {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_settings);
        assertEquals("Anna", text(activity, R.id.textSettingsUsername));
        assertEquals("501", text(activity, R.id.textSettingsUserID));
        // The running total of updates is one after the screen opens.
        settingsSent(1); // the initial selection is sent too

        Spinner cinemas = activity.findViewById(R.id.spinnerSettingsFavourCinema);
        for (int i = 0; i < cinemas.getCount(); i++) {
            if (((Cinema) cinemas.getItemAtPosition(i)).getCenterId() == 102) {
                cinemas.setSelection(i);
            }
        }
        // Selecting cinema 102 is the second update.
        settingsSent(2);
        // The portal now stores 102 as the user's only favourite centre.
        assertEquals(Arrays.asList(102L), anna().centers);
        // newsletter off, then SMS on while the first change is still on its way: the portal gets both
        synchronized (AppHost.PORTAL) {
            activity.findViewById(R.id.toggleNotification_general).performClick();
            activity.findViewById(R.id.toggleNotification_sms).performClick();
            Thread.sleep(300);
        }
        // Both changes must end up at the portal; the later request must not undo the earlier one.
        AppHost.waitUntil(() -> !anna().aboMail && anna().reminderServiceSms);

        // the about gesture: a horizontal line, drawn with a finger's slight wobble
        GestureOverlayView overlay = (GestureOverlayView) ((ViewGroup) shown(activity).getView()).getChildAt(0);
        long start = SystemClock.uptimeMillis();
        // 20 events, 10 ms apart: a down, 18 moves and an up, with x going from 20 to 286 in steps
        // of 14 and y switching between 200 and 201.
        for (int i = 0; i < 20; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 19 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, 20 + i * 14, 200 + i % 2, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the overlay's fade-out
        // The gesture opened the about dialog with this message.
        assertEquals("Dratatia 3.13.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The data button opens UserInformationFragment, with the user-information address passed
        // under WEBVIEWURL.
        activity.findViewById(R.id.buttonSettingsData).performClick();
        AppHost.waitUntil(() -> shown(activity) instanceof UserInformationFragment);
        assertEquals(Config.URL_USER_INFORMATION, shown(activity).getArguments().getString("WEBVIEWURL"));
    }

    @Test
    public void myTicketsShowTheBookingsOfTheChosenCinemaToPayAndShow() {
        MainActivity activity = AppHost.startLoggedIn();
        long reservationId = anna().reservations.keySet().iterator().next(); // the one at cinema 101
        // The ticket code shown is TK501- followed by the user's first ticket id.
        String ticketId = "TK501-" + anna().tickets.get(0);
        chooseInMenu(activity, R.string.menu_profile_tickets);
        // My tickets preselects cinema 101.
        assertEquals(101, ((Cinema) ((Spinner) activity.findViewById(R.id.mytickets_favourCinema_spinner)).getSelectedItem()).getCenterId());

        ListView list = chooseCinema(activity, 101);
        // A reservation row shows its reservation id as its code.
        assertEquals("" + reservationId, text(row(list, o -> o instanceof Reservation), R.id.textTicket_code));
        assertEquals(ticketId, text(row(list, o -> o instanceof Ticket), R.id.textTicket_code));

        row(list, o -> o instanceof Reservation).findViewById(R.id.buttonTicket_buy).performClick();
        // Buying a reservation at cinema 101 loads URL_TICKET_BUY with the reservation id as the
        // first query parameter.
        assertTrue(loadedUrl(activity).startsWith(Config.URL_TICKET_BUY + "?id=" + reservationId + "&"));
        goBack(activity);

        // After going back the list is made anew, so the cinema is chosen again before its row is
        // looked up.
        row(chooseCinema(activity, 101), o -> o instanceof Ticket).findViewById(R.id.buttonTicket_show_qr).performClick();
        AppHost.waitUntil(() -> qrCode(activity) != null);
        // The QR screen sets the window to full brightness; leaving it restores -1, Android's
        // value for following the system brightness.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        goBack(activity);
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void reservationsArePaidAndDeletedTheClassicOrTheVistaWay() {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_tickets);

        ListView list = chooseCinema(activity, 102);
        long vistaId = ((Reservation) list.getAdapter().getItem(position(list, o -> o instanceof Reservation))).getReservationId();
        row(list, o -> o instanceof Reservation).findViewById(R.id.buttonTicket_buy).performClick();
        String url = loadedUrl(activity);
        // At cinema 102, buy opens the portal's ticketing page for centre 102 and pays by bid
        // instead of going through URL_TICKET_BUY.
        assertTrue(url, url.startsWith(AppHost.PORTAL.getBaseUrl() + "/tickets/?forceapp=1#center/102/") && url.contains("/pay?bid=" + vistaId + "&"));
        goBack(activity);

        // At each cinema, cancelling the dialog first has to keep the reservation; a second tap
        // followed by confirming deletes it.
        for (long center : new long[] {101, 102}) {
            ListView bookings = chooseCinema(activity, center);
            long id = tapDelete(bookings);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppHost.waitUntil(() -> true);
            assertTrue(anna().reservations.containsKey(id));

            tapDelete(bookings);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The reservation is gone from the portal first, then from the list.
            AppHost.waitUntil(() -> !anna().reservations.containsKey(id));
            AppHost.waitUntil(() -> position(bookings, o -> o instanceof Reservation) < 0);
        }
        // Deleting one reservation at each of the two cinemas leaves one, so the user started with
        // three.
        assertEquals(1, anna().reservations.size());
    }

    @Test
    public void aVistaDeleteWithoutATicketingSessionIsReportedAsFailed() throws Exception {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_tickets);
        ListView bookings = chooseCinema(activity, 102);
        long id = tapDelete(bookings);

        // the ticketing session's call finds no connection
        Field client = DataStore.class.getDeclaredField("mOkHttpClient");
        client.setAccessible(true);
        client.set(DataStore.getInstance(), new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("no connection");
        }).build());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fragment logs this message when the delete fails.
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("MyTicketFragment").stream().anyMatch(log -> log.msg.equals("request failed!")));
        // The failed delete leaves the reservation at the portal.
        assertTrue(anna().reservations.containsKey(id));
    }

    @Test
    public void aDeleteConfirmedAfterTheScreenWasMadeAnewDeletesTheReservation() {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_tickets);
        ListView bookings = chooseCinema(activity, 102);
        long id = tapDelete(bookings);

        // the screen is made anew with the dialog open, as on a rotation; then the member confirms
        Bundle saved = new Bundle();
        // The state is saved while the delete dialog is open.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        // The session id from before the screen is made anew, to tell that a new session has
        // started.
        String session = DataStore.getInstance().getSessionId();
        MainActivity made = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // its startup logs her in to a new session and then shows Home
        AppHost.waitUntil(() -> !session.equals(DataStore.getInstance().getSessionId())
                && "501".equals(AppHost.PORTAL.getSessions().get(DataStore.getInstance().getSessionId()))
                && shown(made) instanceof HomeFragment);
        // Confirming in the dialog shown after the screen was made anew must still delete, using
        // the new session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> !anna().reservations.containsKey(id));
    }

    @Test
    public void qrCodeIsFetchedOncePerTicketThenReadFromTheStoredFile() throws Exception {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_tickets);
        // The QR image is stored in the files directory, named by the ticket code with .png.
        File stored = new File(activity.getFilesDir(), "TK501-" + anna().tickets.get(0) + ".png");
        for (int show = 0; show < 2; show++) {
            row(chooseCinema(activity, 101), o -> o instanceof Ticket).findViewById(R.id.buttonTicket_show_qr).performClick();
            AppHost.waitUntil(() -> qrCode(activity) != null);
            if (show == 0) {
                assertTrue(stored.exists());
                // The fetched image is wider than 3 pixels, which sets it apart from the 3x3 image
                // written next.
                assertTrue(qrCode(activity).getWidth() > 3);
                // a 3x3 image in the stored file: the second show must read it, not ask the portal
                ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", stored);
                goBack(activity);
            }
        }
        // The second show displays the 3x3 image, so it was read from the file and not fetched
        // again.
        assertEquals(3, qrCode(activity).getWidth());

        // offline, a ticket whose code never came gets no other ticket's code
        goBack(activity);
        ListView bookings = chooseCinema(activity, 102);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is removed and the old one kept, so finally can restore it for later
        // steps.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            // The ticket at cinema 102 has no stored code yet.
            row(bookings, o -> o instanceof Ticket).findViewById(R.id.buttonTicket_show_qr).performClick();
            // The wait ends on either outcome, an image or the logged failure.
            AppHost.waitUntil(() -> qrCode(activity) != null || ShadowLog.getLogsForTag("QRCodeFragment").stream()
                    .anyMatch(log -> log.msg.equals("request failed!")));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        // No file was written for that ticket while offline.
        assertFalse(new File(activity.getFilesDir(), "TK501-" + anna().tickets.get(1) + ".png").exists());
    }

    @Test
    public void qrCodeAnswerWithoutAnImageIsReportedAsFailed() {
        MainActivity activity = AppHost.startLoggedIn();
        chooseInMenu(activity, R.string.menu_profile_tickets);
        ListView bookings = chooseCinema(activity, 101);
        File stored = new File(activity.getFilesDir(), "TK501-" + anna().tickets.get(0) + ".png");

        // her account is gone: the portal answers with an error and no image
        AppHost.PORTAL.getUsers().remove("501");
        row(bookings, o -> o instanceof Ticket).findViewById(R.id.buttonTicket_show_qr).performClick();
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("QRCodeFragment").stream().anyMatch(log -> log.msg.equals("request failed!")));
        // After the error answer nothing is shown and no file is written.
        assertNull(qrCode(activity));
        assertFalse(stored.exists());
    }

    @Test
    public void watchlistShowsMoviesAndEventsInTheirSectionsAndOpensThem() {
        MainActivity activity = AppHost.startLoggedIn();
        // The entries are added at the portal before the watchlist screen loads.
        anna().movieWatchlist.add(1001L);
        anna().eventWatchlist.add(2002L);
        chooseInMenu(activity, R.string.menu_profile_remember);

        ListView list = activity.findViewById(R.id.reminder_list);
        // Two section headers plus one movie and one event give four rows.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 4);
        // The section headers are the app's Movies and Events strings.
        assertEquals(activity.getString(R.string.menu_movies), list.getAdapter().getItem(0));
        assertEquals(1001L, ((Movie) list.getAdapter().getItem(1)).getMainId());
        assertEquals(activity.getString(R.string.menu_events), list.getAdapter().getItem(2));
        assertEquals(2002L, ((Event) list.getAdapter().getItem(3)).getEventId());

        // The click goes through the list, as a tap would, with a row made by the adapter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        AppHost.waitUntil(() -> shown(activity) instanceof MovieDetailFragment);
        assertEquals("THE LONG HARBOUR", text(activity, R.id.textMovieDetail_MovieTitle));
        goBack(activity);

        // After going back the list is looked up again, since the screen was made anew.
        ListView again = activity.findViewById(R.id.reminder_list);
        AppHost.waitUntil(() -> again.getAdapter().getCount() == 4);
        again.performItemClick(again.getAdapter().getView(3, null, again), 3, again.getAdapter().getItemId(3));
        AppHost.waitUntil(() -> shown(activity) instanceof EventDetailFragment);
        // The event detail receives the event id as eid.
        assertEquals(2002L, shown(activity).getArguments().getLong("eid"));
    }

    @Test
    public void watchlistAskedForWithNobodyLoggedInFails() {
        AppHost.startApp();
        List<Object> answers = new ArrayList<>();
        // The watchlist is asked for directly while nobody is logged in, with a listener that
        // records whatever answer comes.
        DataStore.getInstance().mWatchlistManager.getWatchlist(new RequestListener<User>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                answers.add(e);
            }

            @Override
            public void onRequestSuccess(User user) {
                answers.add(user);
            }
        });
        AppHost.waitUntil(() -> !answers.isEmpty());
        // The first answer is a failure, not a user.
        assertTrue(answers.get(0) instanceof SpiceException);
    }

    @Test
    public void watchlistHidesEmptySectionsAndUnknownEntriesAndShowsTheEmptyText() {
        MainActivity activity = AppHost.startLoggedIn();
        anna().movieWatchlist.add(1001L);
        anna().eventWatchlist.add(2999L); // no such event in the program
        chooseInMenu(activity, R.string.menu_profile_remember);
        ListView list = activity.findViewById(R.id.reminder_list);
        // Only the movie header and its movie are left: the unknown event is dropped and its
        // now-empty section hides its header.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(activity.getString(R.string.menu_movies), list.getAdapter().getItem(0));
        assertTrue(list.getAdapter().getItem(1) instanceof Movie);

        anna().movieWatchlist.clear();
        // The watchlist is opened again so it reloads from the portal, where it is now empty.
        chooseInMenu(activity, R.string.menu_profile_remember);
        ListView empty = activity.findViewById(R.id.reminder_list);
        // A single row that isn't a Movie: the empty text.
        AppHost.waitUntil(() -> empty.getAdapter().getCount() == 1 && !(empty.getAdapter().getItem(0) instanceof Movie));
        assertEquals(activity.getString(R.string.emptyview_default_title),
                ((TextView) empty.getAdapter().getView(0, null, empty)).getText().toString());
        // The empty-text row can't be clicked.
        assertFalse(empty.getAdapter().isEnabled(0));
    }
}
