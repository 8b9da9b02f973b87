package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Session hash reply. Only its arrival matters, so no field is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InfoHashDebug {
}
