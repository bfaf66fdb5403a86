/*
 * Shows one ticket's QR code image. newInstance stores the ticket id in the arguments, and
 * onCreate turns it into a Ticket from DataStore. onViewCreated finds the image view and requests
 * the ticket's image, and QRImageListener puts a non-null bitmap into that view. The screen
 * brightness is raised in onResume and changed back in onPause, so it stays raised only while this
 * fragment is in the foreground.
 */
package at.dratatia.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.BrightnessUtil;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Ticket;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

public class QRCodeFragment extends Fragment {

    private static final String TAG = QRCodeFragment.class.getSimpleName();
    private View fragmentView;
    private Ticket ticket;
    private ImageView qrCodeImage;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment QRCodeFragment.
     */
    public static QRCodeFragment newInstance(String id) {
        QRCodeFragment fragment = new QRCodeFragment();
        Bundle args = new Bundle();
        args.putString("tid", id);
        fragment.setArguments(args);
        return fragment;
    }

    public QRCodeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry "tid", as newInstance sets it. The ticket is looked up once
        // here, before any view exists.
        String tId = getArguments().getString("tid");
        ticket = DataStore.getInstance().getTicketById(tId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_qr_code, null);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        qrCodeImage = (ImageView) fragmentView.findViewById(R.id.image_qr_code);

        // qrCodeImage is assigned before the request starts, so the listener has a view to fill
        // when the bitmap arrives.
        DataStore.getInstance().getTicketImage(ticket, new QRImageListener());
    }

    @Override
    public void onResume() {
        Dratatia.trackScreen("QRCode");
        super.onResume();
        // Full brightness is set after super.onResume. onPause passes -1.0f, the counterpart of
        // this call.
        BrightnessUtil.setBrightness(getActivity().getWindow(), 1.0f);
    }

    @Override
    public void onPause() {
        super.onPause();
        BrightnessUtil.setBrightness(getActivity().getWindow(), -1.0f);
    }

    /*************************************************************
     * Request Handler
     ***********************************************************/

    private final class QRImageListener implements RequestListener<Bitmap> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "request failed!", spiceException);
        }

        @Override
        public void onRequestSuccess(Bitmap image) {
            // A null bitmap leaves the image view as it was inflated from the layout.
            if (image != null) {
                qrCodeImage.setImageBitmap(image);
            }
        }
    }

}
