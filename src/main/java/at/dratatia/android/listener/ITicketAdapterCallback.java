/*
 * Requests that a ticket be shown, identified by its online ticket id.
 */
package at.dratatia.android.listener;

public interface ITicketAdapterCallback {
    public void onShowTicket(String onlineTicketId);
}
