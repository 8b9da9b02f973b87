/*
 * Channel category as sent by the server; only id has a setter, while name comes from JSON alone.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * TV channel category; id 0 stands for all channels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
