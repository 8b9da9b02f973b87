/*
 * Checked exception thrown by RequestEngine.execute for a non-2xx reply, carrying the message and
 * the whole Response so callers can read the status.
 */
package com.tordanor.android.core.network;

import retrofit2.Response;

/**
 * A reply that arrived but cannot be used; it carries the HTTP response.
 */
public class TordanorServerException extends Exception {
    public final Response errorResponse;

    public TordanorServerException(String message, Response errorResponse) {
        super(message);
        this.errorResponse = errorResponse;
    }
}
