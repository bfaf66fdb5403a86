package at.dratatia.android.listener;

/**
 * Both callbacks identify the reservation by its list position, passed as a long.
 */
public interface IReservationAdapterCallback {
    public void onBuyReservation(long position);

    public void onDeleteReservation(long position);
}
