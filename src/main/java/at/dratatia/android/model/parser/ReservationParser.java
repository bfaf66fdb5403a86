/*
 * Converts the "reservations" array of a JSON response into Reservation objects keyed by
 * reservation id. Each one is stamped with the cinema id passed by the caller. parseJSON walks the
 * array, and parseReservation copies each field that is present and collects the reductions. A bad
 * reduction entry is logged and skipped, so its reservation survives. Any other JSONException ends
 * the whole parse and returns the reservations built before it.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.model.Reduction;
import at.dratatia.android.model.Reservation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationParser {
    private static final String TAG = ReservationParser.class.getSimpleName();

    /**
     * Never returns null. Malformed JSON or a missing "reservations" key gives an empty map.
     */
    public HashMap<Long, Reservation> parseJSON(String json, long cinemaId) {
        HashMap<Long, Reservation> reservations = new HashMap<>();

        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("reservations")) {
                JSONArray reservationsJSON = obj.getJSONArray("reservations");
                for (int i = 0; i < reservationsJSON.length(); i++) {
                    Reservation reservation = parseReservation(reservationsJSON.getJSONObject(i), cinemaId);
                    // A later reservation with the same id replaces the earlier one.
                    reservations.put(reservation.getReservationId(), reservation);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reservations;
    }

    private Reservation parseReservation(JSONObject reservationJSON, long cinemaId) throws JSONException {
        Reservation reservation = new Reservation();

        // The cinema id comes from the caller, not from the JSON.
        reservation.setCinemaId(cinemaId);

        if (reservationJSON.has("rows")) {
            // Rows and seats are kept as the raw strings the server sends.
            reservation.setRows(reservationJSON.getString("rows"));
        }

        if (reservationJSON.has("seats")) {
            reservation.setSeats(reservationJSON.getString("seats"));
        }

        if (reservationJSON.has("seatCount")) {
            reservation.setSeatCount(reservationJSON.getInt("seatCount"));
        }

        if (reservationJSON.has("price")) {
            // The price is stored as text, not as a number.
            reservation.setPrice(reservationJSON.getString("price"));
        }

        if (reservationJSON.has("reservationId")) {
            reservation.setReservationId(reservationJSON.getLong("reservationId"));
        }

        if (reservationJSON.has("plan")) {
            reservation.setPlan(reservationJSON.getString("plan"));
        }

        if (reservationJSON.has("prgId")) {
            reservation.setProgramId(reservationJSON.getLong("prgId"));
        }

        if (reservationJSON.has("filmId")) {
            reservation.setFilmId(reservationJSON.getLong("filmId"));
        }

        if (reservationJSON.has("vipId")) {
            reservation.setVipId(reservationJSON.getLong("vipId"));
        }

        if (reservationJSON.has("movieName")) {
            reservation.setMovieName(reservationJSON.getString("movieName"));
        }

        if (reservationJSON.has("startTime")) {
            Calendar calendar = Calendar.getInstance();
            // startTime is in milliseconds since the epoch and is turned into a Calendar in the
            // default time zone.
            calendar.setTime(new Date(reservationJSON.getLong("startTime")));
            reservation.setStartTime(calendar);
        }

        if (reservationJSON.has("technology")) {
            reservation.setTechnology(reservationJSON.getString("technology"));
        }

        if (reservationJSON.has("onlineTicketId")) {
            reservation.setOnlineTicketId(reservationJSON.getString("onlineTicketId"));
        }

        if (reservationJSON.has("reductions")) {
            JSONArray reductionsJSON = reservationJSON.getJSONArray("reductions");
            for (int i = 0; i < reductionsJSON.length(); i++) {
                try {
                    JSONObject reductionJSON = reductionsJSON.getJSONObject(i);
                    // Each reduction needs both "reductionName" and "price". A missing key throws,
                    // and the catch below skips only that entry.
                    String name = reductionJSON.getString("reductionName");
                    String price = reductionJSON.getString("price");
                    reservation.getReductions().add(new Reduction(name, price));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse reservation reductions", e);
                }
            }
        }

        return reservation;
    }
}
