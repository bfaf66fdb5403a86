package at.dratatia.android.listener;

/**
 * Both callbacks identify the reservation by its reservation id.
 */
public interface IReservationAdapterCallback {
    public void onBuyReservation(long reservationId);

    public void onDeleteReservation(long reservationId);
}
