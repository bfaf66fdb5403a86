/*
 * Receives the NewAppAlert from NewAppAlertManager, on success and on failure alike.
 */
package at.dratatia.android.model;

public interface AppAlertListener {
    public void onAppAlertReceived(NewAppAlert alert);
}
