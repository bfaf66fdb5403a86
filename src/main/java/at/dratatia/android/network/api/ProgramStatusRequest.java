/*
 * Fetches the status JSON for one center on one day and returns it unparsed. The day comes from
 * the Calendar given at construction and is formatted as yyyy-MM-dd, so any time of day is
 * ignored. EventProgramStatusRequest builds the same address per day but parses the reply itself.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProgramStatusRequest extends SpiceRequest<String> {
    private long centerId;
    private Calendar date;

    public ProgramStatusRequest(long centerId, Calendar date) {
        super(String.class);
        this.centerId = centerId;
        this.date = date;
    }
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    @Override
    public String loadDataFromNetwork() throws Exception {
        // Config.URL_STATUS receives centerId as its first argument and the day string as its
        // second.
        String apiUrl = String.format(Config.URL_STATUS, centerId, dateFormat.format(date.getTime()));

        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        String url = uriBuilder.build().toString();

        Log.i("Network", url);

        String json = CommonUtils.getJSONForUrl(url);

        Log.i("Network", json);

        return json;
    }
}
