/*
 * Receives the safe mode and the no-ticketing flag together from
 * SafeModeManager.getSafeModeNoTicketing.
 */
package at.dratatia.android.model;

public interface SafeModeTicketingListener {
    public void onDataReceived(SafeMode safeMode, boolean noTicketing);
}
