/*
 * Collects program status for one event at one center into a single ProgramStatusResult.
 * loadDataFromNetwork chooses where the dates come from: the event's own programs when it has any,
 * otherwise programs looked up in DataStore through the event's center infos. Either path then
 * issues one status request per date through getResultFromDate, which parses each response with
 * StatusParser and merges it into the shared result.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.CenterInfo;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Event;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;
import at.dratatia.android.model.parser.StatusParser;

import com.octo.android.robospice.request.SpiceRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class EventProgramStatusRequest extends SpiceRequest<ProgramStatusResult> {
    private long centerId;
    private Event event;
    /**
     * Shared by every instance; it keeps only the year, month and day, dropping the time of day.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public EventProgramStatusRequest(long centerId, Event event) {
        super(ProgramStatusResult.class);
        this.centerId = centerId;
        this.event = event;
    }


    /**
     * An event with an empty program list falls back to the center-info path; otherwise only the
     * event's own programs are used.
     */
    @Override
    public ProgramStatusResult loadDataFromNetwork() throws Exception {
        if (event.getPrograms().size() == 0) {
            return getProgramFromCenterInfo();
        } else {
            return getProgramsFromHashSet();
        }
    }

    /**
     * Only programs at this request's centerId count. Each is reduced to its day string, and the
     * set makes two showings on the same day lead to a single request.
     */
    public ProgramStatusResult getProgramsFromHashSet(){
        ProgramStatusResult result = new ProgramStatusResult();
        HashSet<String> dates = new HashSet<String>();

        for (Program program : event.getPrograms()) {

            if (program.getCenterId() == centerId) {

                String dateString = dateFormat.format(program.getDateTime().getTime());

                if (dates.add(dateString)){// query each date only once
                    this.getResultFromDate(result, dateString);
                }

            }
        }
        return  result;
    }
    /**
     * Builds the program list from DataStore: first the distinct movie ids from the event's center
     * infos, then every program stored for this event, movie and center. The day of each collected
     * program is then queried.
     */
    public ProgramStatusResult getProgramFromCenterInfo(){
        ProgramStatusResult result = new ProgramStatusResult();
        List<Long> movieIDs = new ArrayList<>();
        List<Program> programList = new ArrayList<>();
               for(CenterInfo info : event.getCenterInfos()){
                   Long movieID = info.getMovieId();
                   if(!movieIDs.contains(movieID))
                       movieIDs.add(movieID);
               }

                for(Long movieID:movieIDs){
                    programList.addAll(DataStore.getInstance().getProgramsForEventAndMovieAndCinema(event.getEventId(), movieID, centerId));
                }
                for (Program program : programList) {
                    String dateString = dateFormat.format(program.getDateTime().getTime());
                    this.getResultFromDate(result, dateString);
                }

        return  result;
    }


    /**
     * Fills Config.URL_STATUS with centerId and the day string, adds SID, then fetches and merges.
     * A failed fetch is logged as a warning and skipped, so the result simply lacks that day, and
     * a null or empty parse adds nothing. Because of putAll, a key already present is replaced by
     * the later day's value.
     */
    private void getResultFromDate(ProgramStatusResult result, String dateString){
        String apiUrl = String.format(Config.URL_STATUS, centerId, dateString);

        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        String url = uriBuilder.build().toString();

        Log.i("Network", url);

        String json = null;

        try {
            json = CommonUtils.getJSONForUrl(url);
        }
        catch (IOException ie) {
            Log.w("Network", "could not receive program status for url: " + url, ie);
        }

        if (json != null) {
            Log.i("Network", json);
            StatusParser statusParser = new StatusParser();
            ProgramStatusResult programStatusResult = statusParser.parseJSON(centerId, json);
            if (programStatusResult != null && !programStatusResult.getStatus().isEmpty()) {
                result.getStatus().putAll(programStatusResult.getStatus());
            }
        }


    }
}
