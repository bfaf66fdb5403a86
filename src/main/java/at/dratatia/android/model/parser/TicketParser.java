/*
 * Converts the "tickets" array of a JSON response into Ticket objects keyed by online ticket id.
 * Each ticket is stamped with the cinema id passed by the caller. parseJSON walks the array, and
 * parseTicket copies each field that is present. A bad reduction entry is logged and skipped. Any
 * other JSONException ends the parse and returns the tickets built before it.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.model.Reduction;
import at.dratatia.android.model.Ticket;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketParser {
    private static final String TAG = TicketParser.class.getSimpleName();

    /**
     * Never returns null. Malformed JSON or a missing "tickets" key gives an empty map.
     */
    public HashMap<String, Ticket> parseJSON(String json, long cinemaId) {
        HashMap<String, Ticket> tickets = new HashMap<>();

        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("tickets")) {
                JSONArray ticketsJSON = obj.getJSONArray("tickets");
                for (int i = 0; i < ticketsJSON.length(); i++) {
                    Ticket ticket = parseTicket(ticketsJSON.getJSONObject(i), cinemaId);
                    // Keyed by the string online ticket id, so a later ticket with the same id
                    // replaces the earlier one.
                    tickets.put(ticket.getOnlineTicketId(), ticket);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tickets;
    }

    private Ticket parseTicket(JSONObject ticketJSON, long cinemaId) throws JSONException {
        Ticket ticket = new Ticket();

        // The cinema id comes from the caller, not from the JSON.
        ticket.setCinemaId(cinemaId);

        if (ticketJSON.has("rows")) {
            ticket.setRows(ticketJSON.getString("rows"));
        }

        if (ticketJSON.has("seats")) {
            ticket.setSeats(ticketJSON.getString("seats"));
        }

        if (ticketJSON.has("seatCount")) {
            ticket.setSeatCount(ticketJSON.getInt("seatCount"));
        }

        if (ticketJSON.has("price")) {
            // Rows, seats and price are kept as the raw strings from the server.
            ticket.setPrice(ticketJSON.getString("price"));
        }

        if (ticketJSON.has("onlineTicketId")) {
            ticket.setOnlineTicketId(ticketJSON.getString("onlineTicketId"));
        }

        if (ticketJSON.has("plan")) {
            ticket.setPlan(ticketJSON.getString("plan"));
        }

        if (ticketJSON.has("prgId")) {
            ticket.setProgramId(ticketJSON.getLong("prgId"));
        }

        if (ticketJSON.has("filmId")) {
            ticket.setFilmId(ticketJSON.getLong("filmId"));
        }

        if (ticketJSON.has("movieName")) {
            ticket.setMovieName(ticketJSON.getString("movieName"));
        }

        if (ticketJSON.has("startTime")) {
            Calendar calendar = Calendar.getInstance();
            // startTime is in milliseconds since the epoch and is converted to a Calendar in the
            // default time zone.
            calendar.setTime(new Date(ticketJSON.getLong("startTime")));
            ticket.setStartTime(calendar);
        }

        if (ticketJSON.has("technology")) {
            ticket.setTechnology(ticketJSON.getString("technology"));
        }

        if (ticketJSON.has("reductions")) {
            JSONArray reductionsJSON = ticketJSON.getJSONArray("reductions");
            for (int i = 0; i < reductionsJSON.length(); i++) {
                try {
                    JSONObject reductionJSON = reductionsJSON.getJSONObject(i);
                    // Each reduction needs both "reductionName" and "price". A missing key skips
                    // only that entry.
                    String name = reductionJSON.getString("reductionName");
                    String price = reductionJSON.getString("price");
                    ticket.getReductions().add(new Reduction(name, price));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse ticket reductions", e);
                }
            }
        }

        return ticket;
    }
}
