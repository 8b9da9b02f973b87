/*
 * Only one order is defined, and TVChannel keeps it per channel.
 */
package com.tordanor.android.core.data;

/**
 * Channel order; channel numbers are shown only for the default one.
 */
public enum OrderType {
    Default
}
