package com.tordanor.android.core.network;

/**
 * Listener a request hands out, so that the reply can tell it about new announcements.
 */
public interface OnResponseListener {

    /**
     * The reply carried the announcement flag: the server has announcements to show.
     */
    void onAnnouncement();
}
