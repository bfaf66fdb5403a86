/*
 * Requests the QR code for one ticket id from Config.URL_QR_CODE and returns the reply as text.
 * The query carries the ticket id, a fixed scale of 7 and the session id as SID, and both the
 * address and the reply are logged.
 */
package at.dratatia.android.network.api;

import android.net.Uri;
import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;

import com.octo.android.robospice.request.SpiceRequest;

public class QRCodeRequest extends SpiceRequest<String> {
    private String ticketId;

    public QRCodeRequest(String ticketId) {
        super(String.class);
        this.ticketId = ticketId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        Uri.Builder uriBuilder = Uri.parse(Config.URL_QR_CODE).buildUpon();
        // appendQueryParameter encodes the value, so special characters in the ticket id are
        // escaped in the address.
        uriBuilder.appendQueryParameter("id", this.ticketId);
        uriBuilder.appendQueryParameter("scale", String.valueOf(7));
        uriBuilder.appendQueryParameter("SID", DataStore.getInstance().getSessionId());
        String url = uriBuilder.build().toString();
        Log.i("Network", url);
        String json = CommonUtils.getJSONForUrl(url);
        Log.i("Network", json);

        return json;
    }


}
