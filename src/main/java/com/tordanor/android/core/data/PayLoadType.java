/*
 * Holds every possible payload part at once; the reply's error code decides which part is filled,
 * and the others stay null.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Payload of a login reply: the user data on success, the lock time (EC55), the announcements of
 * a disabled device (EC11) or the server to move to (EC13).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayLoadType {
    private UserData userData;
    /**
     * A long, so it reads 0 when absent; a nonzero value is the lock time left, in seconds.
     */
    private long remainsLockSeconds;
    private AnnouncementList announcementList;
    private RedirectPayload redirectPayload;

    public UserData getUserData() {
        return userData;
    }

    public long getRemainsLockSeconds() {
        return remainsLockSeconds;
    }

    public AnnouncementList getAnnouncementList() {
        return announcementList;
    }

    public RedirectPayload getRedirectPayload() {
        return redirectPayload;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RedirectPayload {
        private String redirectUrl;

        public String getRedirectUrl() {
            return redirectUrl;
        }
    }
}
