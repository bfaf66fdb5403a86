/*
 * Parses a JSON object nested as center id, then movie id, then date, whose leaves are arrays of
 * showtimes, into Program objects. Each Program is keyed by DataStore.getProgramKey(program id,
 * center id). parseJSON walks the three levels and passes the enclosing keys to parseProgram.
 * parseProgram fills a Program from those keys and the showtime fields, turning the technology id
 * into a name through the constructor's map. A JSONException anywhere stops the walk and returns
 * the programs collected so far.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramParser {
    private static final String TAG = ProgramParser.class.getSimpleName();
    /**
     * Shared by every parseProgram call. It parses the date key and the "time" string joined with
     * nothing in between, so together they must read as "yyyy-MM-dd HH:mm", including the space.
     */
    private static final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Technology id to display name, used to fill Program's technology name. It may be null, which
     * parseProgram checks.
     */
    private final HashMap<Long, String> technologyList;

    public ProgramParser(HashMap<Long, String> technologyList) {
        this.technologyList = technologyList;
    }

    public HashMap<String, Program> parseJSON(String json) {
        HashMap<String, Program> programs = new HashMap<>();

        try {
            JSONObject obj = new JSONObject(json);
            // names() returns null for an empty object, hence the null checks at each level.
            JSONArray centerIds = obj.names();
            if (centerIds != null) {
                for (int i = 0; i < centerIds.length(); i++) {
                    String centerId = centerIds.getString(i);
                    JSONObject center = obj.getJSONObject(centerId);
                    JSONArray movieIds = center.names();
                    if (movieIds != null) {
                        for (int j = 0; j < movieIds.length(); j++) {
                            String movieId = movieIds.getString(j);
                            JSONObject movie = center.getJSONObject(movieId);
                            JSONArray dates = movie.names();
                            // The null test in the loop condition skips movie objects that have no
                            // date keys.
                            for (int k = 0; dates != null && k < dates.length(); k++) {
                                String date = dates.getString(k);
                                JSONArray programsJSON = movie.getJSONArray(date);
                                for (int l = 0; l < programsJSON.length(); l++) {
                                    JSONObject programJSON = programsJSON.getJSONObject(l);
                                    Program program = parseProgram(programJSON, centerId, movieId, date);
                                    if (program != null) {
                                        // Center keys must be numeric, since Long.parseLong throws
                                        // NumberFormatException otherwise, and that exception is
                                        // not caught here. A repeated program and center pair
                                        // replaces the earlier entry.
                                        programs.put(DataStore.getProgramKey(program.getProgramId(), Long.parseLong(centerId)), program);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "program parser error", e);
            e.printStackTrace();
        }

        return programs;
    }

    /**
     * The center and movie keys must be integer strings, because Integer.parseInt throws on
     * anything else.
     */
    private Program parseProgram(JSONObject programJSON, String centerId, String movieId, String date) throws JSONException {
        Program program = new Program();

        program.setCenterId(Integer.parseInt(centerId));
        program.setMainId(Integer.parseInt(movieId));

        // The calendar starts at the current time, so a missing or unparsable "time" leaves the
        // program dated at the moment of parsing.
        Calendar calendar = Calendar.getInstance();

        if (programJSON.has("time")) {
            String s = date + programJSON.getString("time");
            try {
                calendar.setTime(sf.parse(s));
            } catch (ParseException e) {
                Log.e(TAG, "error", e);
            }
        }

        program.setDateTime(calendar);

        if (programJSON.has("prgId")) {
            program.setProgramId(programJSON.getLong("prgId"));
        }

        if (programJSON.has("technologyId")) {
            long technologyId = programJSON.getLong("technologyId");
            program.setTechnologyId(technologyId);

            // The technology name stays unset when the id is not in the map or no map was given.
            if (technologyList != null && technologyList.containsKey(technologyId)) {
                program.setTechnology(technologyList.get(technologyId));
            }
        }

        if (programJSON.has("dBox")) {
            program.setdBox(programJSON.getBoolean("dBox"));
        }

        if (programJSON.has("plan")) {
            program.setPlan(programJSON.getString("plan"));
        }

        if (programJSON.has("originalVersionType")) {
            String originalVersionType = programJSON.getString("originalVersionType");
            // getString returns the text "null" for a JSON null, so that text is rejected along
            // with the empty string.
            if (originalVersionType != null && !originalVersionType.isEmpty() && !originalVersionType.equals("null")){
                program.setOriginalVersionType(originalVersionType);
            }
        }

        return program;
    }
}
