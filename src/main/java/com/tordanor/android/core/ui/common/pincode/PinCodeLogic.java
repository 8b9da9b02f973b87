/*
 * One PinCodeLogic serves a single PinCodeView and any number of clients. askPinCode stores the
 * media object as pending while the view shows the pin layout. pinCodeEntered then either releases
 * the object to every client or keeps it pending for another attempt. cancelPinCode drops the
 * pending object without telling anyone. Only one object can be pending at a time, so a second
 * askPinCode replaces the first.
 */
package com.tordanor.android.core.ui.common.pincode;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.utils.UtilsCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Parental pin code logic between a PinCodeView and its clients. A client asks for the pin code
 * for a media object; the entered pin is compared with the subscriber's one, and on success the
 * clients are told which media object was unlocked.
 */
public class PinCodeLogic {

    public interface PinCodeView {

        void addPinCodeClient(PinCodeClient pinCodeClient);

        void resetPinCode();

        void resetFocus();

        void showPinCode(MediaObject mediaObject);

        void showLayout(boolean show);

        void showLayoutWithIncorrectPinCodeMessage();

        String getEnteredPinCode();

        Context getApplicationContext();
    }

    public interface PinCodeClient {

        /**
         * Called when the client is registered; the client asks for the pin code through it.
         */
        void setPinCodeLogic(PinCodeLogic pinCodeLogic);

        /**
         * The right pin code was entered for the media object that asked for it.
         */
        void onPinCodeAccepted(MediaObject mediaObject);
    }

    private final PinCodeView pinCodeView;
    /**
     * Every client hears every acceptance, including those requested by another client, so a
     * client can only tell its own requests apart by the media object.
     */
    private final List<PinCodeClient> pinCodeClients = new ArrayList<>();
    /**
     * Null when no pin is being asked; set by askPinCode and cleared on success or cancel.
     */
    @Nullable
    private MediaObject pendingMediaObject;

    public PinCodeLogic(PinCodeView pinCodeView) {
        this.pinCodeView = pinCodeView;
    }

    public void addPinCodeClient(PinCodeClient pinCodeClient) {
        pinCodeClients.add(pinCodeClient);
        // The client is already in the list when setPinCodeLogic runs on it.
        pinCodeClient.setPinCodeLogic(this);
    }

    /**
     * Shows the pin layout for the media object; it plays once the right pin code is entered.
     */
    public void askPinCode(MediaObject mediaObject) {
        // A pending object from an earlier request is overwritten without any notice.
        pendingMediaObject = mediaObject;
        pinCodeView.showPinCode(mediaObject);
    }

    /**
     * Hides the pin layout if a pin code is being asked, e.g. when another channel is chosen.
     */
    public void cancelPinCode() {
        // Does nothing when no pin is pending, so it can be called on every channel change.
        if (pendingMediaObject != null) {
            pendingMediaObject = null;
            pinCodeView.resetFocus();
            pinCodeView.showLayout(false);
        }
    }

    /**
     * Checks the entered pin code against the subscriber's pin code. A wrong one is cleared and the
     * incorrect message is shown, so it can be typed again.
     */
    public void pinCodeEntered() {
        String enteredPinCode = pinCodeView.getEnteredPinCode();
        // Plain string equality, which assumes saved user data exists; a null saved pin never
        // matches.
        if (enteredPinCode.equals(UtilsCore.getUserData(pinCodeView.getApplicationContext()).getPinCode())) {
            PinCodeUtils.saveLastSuccessTime();
            // Moved to a local and cleared before the clients run, so a client that calls
            // askPinCode from onPinCodeAccepted keeps its new pending object. If no pin was asked,
            // clients receive null.
            MediaObject unlockedMediaObject = pendingMediaObject;
            pendingMediaObject = null;
            pinCodeView.resetFocus();
            pinCodeView.showLayout(false);
            for (PinCodeClient pinCodeClient : pinCodeClients) {
                pinCodeClient.onPinCodeAccepted(unlockedMediaObject);
            }
        } else {
            // The pending object stays set, so a correct entry on the next attempt still unlocks
            // it.
            pinCodeView.resetPinCode();
            pinCodeView.showLayoutWithIncorrectPinCodeMessage();
        }
    }
}
