/*
 * Screen-side callbacks a presenter calls when a request throws, when the server answers with an
 * unsuccessful HTTP status, or when it flags new announcements.
 */
package com.tordanor.android.core;

import retrofit2.Response;

/**
 * Callbacks every screen gives its presenters: request failures and the server's announcement flag.
 */
public interface GlobView {

    /**
     * The server flagged new announcements; the view asks for them.
     */
    void getAnnouncement();

    void onError(Throwable throwable);

    void onUnsuccessful(Response response);
}
