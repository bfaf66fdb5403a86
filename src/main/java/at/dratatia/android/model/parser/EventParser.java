/*
 * Builds Event objects from a JSON event list and links each one to cinemas and programs that were
 * parsed earlier. The constructor receives a cinema map keyed by center id and a program map
 * queried with DataStore.getProgramKey. parseJSON walks eventList, and parseEvent fills each
 * event, resolves its centers against those maps and records one CenterInfo per center. Errors are
 * reported through Dratatia.trackException and leave a partial result instead of being thrown.
 */
package at.dratatia.android.model.parser;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.CenterInfo;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.Program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser {

    private HashMap<Long, Cinema> cinemas;
    /**
     * May be null; parseEvent then attaches no programs.
     */
    private HashMap<String, Program> programs;

    public EventParser(final HashMap<Long, Cinema> cinemas, final HashMap<String, Program> programs) {
        this.cinemas = cinemas;
        this.programs = programs;
    }

    /**
     * Returns events keyed by eventId, with later duplicates replacing earlier ones. A
     * JSONException in any event, such as a center without prgId, ends the loop and returns only
     * the events parsed before it.
     */
    public HashMap<Long, Event> parseJSON(final String json) {
        HashMap<Long, Event> tempEvents = new HashMap<>();
        JSONObject eventListJSON;
        JSONArray eventsJSON;
        try {
            eventListJSON = new JSONObject(json);
            if (eventListJSON.has("eventList")) {
                eventsJSON = eventListJSON.getJSONArray("eventList");
                for (int i = 0; i < eventsJSON.length(); i++) {
                    JSONObject eventJSON = eventsJSON.getJSONObject(i);
                    Event event = parseEvent(eventJSON);
                    tempEvents.put(event.getEventId(), event);
                }
            }
        } catch (JSONException e) {
            Dratatia.trackException(e);
            e.printStackTrace();
        }
        return tempEvents;
    }

    private Event parseEvent(final JSONObject eventJSON) throws JSONException {
        Event event = new Event();
        if (eventJSON.has("eventId")) {
            event.setEventId(eventJSON.getInt("eventId"));
        }
        // startDate, endDate, showStart and showEnd are epoch milliseconds, each wrapped in a
        // Calendar from Calendar.getInstance, so they carry the device's default time zone.
        if (eventJSON.has("startDate")) {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(eventJSON.getLong("startDate"));
            event.setStartDate(startDate);
        }
        if (eventJSON.has("endDate")) {
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(eventJSON.getLong("endDate"));
            event.setEndDate(endDate);
        }
        if (eventJSON.has("showStart")) {
            Calendar showStart = Calendar.getInstance();
            showStart.setTimeInMillis(eventJSON.getLong("showStart"));
            event.setShowStart(showStart);
        }
        if (eventJSON.has("showEnd")) {
            Calendar showEnd = Calendar.getInstance();
            showEnd.setTimeInMillis(eventJSON.getLong("showEnd"));
            event.setShowEnd(showEnd);
        }

        if (eventJSON.has("title")) {
            event.setTitle(eventJSON.getString("title"));
        }
        if (eventJSON.has("shortDescription")) {
            event.setShortDescription(eventJSON.getString("shortDescription"));
        }
        if (eventJSON.has("longDescription")) {
            event.setLongDescription(eventJSON.getString("longDescription"));
        }
        if (eventJSON.has("picture")) {
            event.setPicture(CommonUtils.buildUrl(eventJSON.getString("picture")));
        }
        if (eventJSON.has("poster")) {
            event.setPoster(CommonUtils.buildUrl(eventJSON.getString("poster")));
        }
        if (eventJSON.has("isAbo")) {
            event.setIsAbo(eventJSON.getBoolean("isAbo"));
        }

        // aboIds maps numeric string keys to arrays of strings; for example, {"7":["a","b"]}
        // becomes 7L -> [a, b]. An empty object leaves the event's aboIds unset.
        if (eventJSON.has("aboIds")) {
            JSONObject aboObject = eventJSON.getJSONObject("aboIds");
            if (aboObject.length() > 0) {
                HashMap<Long, List<String>> aboIds = new HashMap<>();
                JSONArray keyNames = aboObject.names();
                for (int j = 0; j < keyNames.length(); j++) {
                    String key = keyNames.getString(j);
                    JSONArray aboIdList = aboObject.getJSONArray(key);
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < aboIdList.length(); i++) {
                        ids.add(aboIdList.getString(i));
                    }
                    aboIds.put(Long.parseLong(key), ids);
                }
                event.setAboIds(aboIds);
            }
        }

        // centerId, prgId and mainId are required for each center and throw JSONException when
        // missing; date is optional.
        if (eventJSON.has("centers")) {
            JSONArray centersJSON = eventJSON.getJSONArray("centers");
            for (int i = 0; i < centersJSON.length(); i++) {
                JSONObject centerJSON = centersJSON.getJSONObject(i);
                long centerId = centerJSON.getLong("centerId");
                long prgId = centerJSON.getLong("prgId");
                long mainId = centerJSON.getLong("mainId");
                long date = 0;
                if (centerJSON.has("date")) {
                    date = centerJSON.getLong("date");
                }
                // A center id that is not in the cinema map adds no cinema, but a CenterInfo is
                // still recorded below, so getCenterInfos can hold more entries than getCinemas.
                if (cinemas.containsKey(centerId)) {
                    event.getCinemas().add(cinemas.get(centerId));
                }
                // Programs are looked up with the key that DataStore.getProgramKey builds from
                // both prgId and centerId, so the program map must use the same keys.
                if (programs != null && programs.containsKey(DataStore.getProgramKey(prgId, centerId))) {
                    event.getPrograms().add(programs.get(DataStore.getProgramKey(prgId, centerId)));
                }

                CenterInfo centerInfo = new CenterInfo();
                centerInfo.setCenterId(centerId);
                // mainId is stored as the movie id, and a date that is missing or 0 leaves the
                // CenterInfo date unset.
                centerInfo.setMovieId(mainId);
                if (date > 0) {
                    centerInfo.setDate(date);
                }
                centerInfo.setProgramId(prgId);
                event.getCenterInfos().add(centerInfo);

            }
        }
        return event;
    }
}
