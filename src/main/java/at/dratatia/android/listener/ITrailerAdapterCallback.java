/*
 * Handles two tap targets: the left passes the whole Trailer, the right only a movie id.
 */
package at.dratatia.android.listener;

import at.dratatia.android.model.Trailer;

public interface ITrailerAdapterCallback {
    public void onLeftSideClicked(Trailer trailer);

    public void onRightSideClicked(long movieId);
}
