/*
 * Lets code outside the application class read and set the catch-up upload flag and notify a
 * receiver, without depending on the concrete application class.
 */
package com.tordanor.android.core;

import android.os.Bundle;

/**
 * Application side of the catch-up upload to the database: a once-per-run flag and a broadcast
 * to the receivers waiting for the upload.
 */
public interface AppTordanorDBUploadable {

    boolean isCatchUpsUploaded();

    void setCatchUpsUploaded(boolean catchUpsUploaded);

    /**
     * Sends action with extras to the receiver class given by name.
     */
    void sendBroadcast(String receiverClassName, String action, Bundle extras);
}
