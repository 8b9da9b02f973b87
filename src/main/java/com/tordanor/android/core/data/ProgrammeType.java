package com.tordanor.android.core.data;

/**
 * An item of a channel's time line: a programme or a catch-up.
 */
public interface ProgrammeType {
}
