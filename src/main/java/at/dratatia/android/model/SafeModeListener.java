/*
 * Receives the SafeMode resolved by SafeModeManager.getSafeModeStatus, which includes DISABLED and
 * ERROR.
 */
package at.dratatia.android.model;

public interface SafeModeListener {
    public void onSafeModeReceived(SafeMode safeMode);
}
