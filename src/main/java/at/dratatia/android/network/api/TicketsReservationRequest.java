/*
 * Fetches ticket and reservation data for one cinema, building the URL with centerId and the
 * current session id when RoboSpice runs the request.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class TicketsReservationRequest extends SpiceRequest<String> {

    private long cinemaId;

    public TicketsReservationRequest(long cinemaId) {
        super(String.class);
        this.cinemaId = cinemaId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        // The URL is assembled here rather than in the constructor, so the session id is the one
        // current at execution time, not at creation.
        Uri.Builder builder = Uri.parse(Config.URL_TICKETS_AND_RESERVATION).buildUpon();
        builder.appendQueryParameter("centerId", "" + cinemaId);
        builder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());

        String url = builder.build().toString();
        // log the endpoint only, the full url carries the session id
        Log.i("Network", Config.URL_TICKETS_AND_RESERVATION);
        String answer = CommonUtils.getJSONForUrl(url);
        Log.i("Network", answer);
        return answer;
    }

}
