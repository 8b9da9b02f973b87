/*
 * Checked exception with a message, so callers must handle a login body that cannot be built.
 */
package com.tordanor.android.core;

/**
 * Raised before a login request is built when the device identifiers are missing.
 */
public class TordanorLoginException extends Exception {

    public TordanorLoginException(String message) {
        super(message);
    }
}
