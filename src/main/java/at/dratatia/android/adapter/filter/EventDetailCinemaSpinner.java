/*
 * Shows a caller-supplied cinema list in the cinema spinner and ignores reload requests, so
 * DataStore never replaces that list.
 */
package at.dratatia.android.adapter.filter;

import at.dratatia.android.model.Cinema;

import java.util.List;

public class EventDetailCinemaSpinner extends CinemaSpinnerAdapter {

    public EventDetailCinemaSpinner(List<Cinema> myCinemas) {
        super();
        setList(myCinemas);
    }

    @Override
    public void notifyDataSetChanged() {
        //do not update the list !
    }


}
