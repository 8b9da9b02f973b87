/*
 * Each constant carries the lower-case text found in UserData.getDeviceIssues(); compare with
 * getIssuesDescription(), since name() returns the upper-case constant name instead.
 */
package com.tordanor.android.core.data;

/**
 * Known device issues, stored by their description.
 */
public enum Issues {
    /**
     * The box has no usable soft keyboard.
     */
    INPUT_KEYBOARD_IS_MEAN("input_keyboard_is_mean");

    private final String issuesDescription;

    Issues(String issuesDescription) {
        this.issuesDescription = issuesDescription;
    }

    public String getIssuesDescription() {
        return issuesDescription;
    }
}
