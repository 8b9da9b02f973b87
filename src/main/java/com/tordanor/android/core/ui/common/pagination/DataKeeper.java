/*
 * Receives each loaded page's data through addMediaData.
 */
package com.tordanor.android.core.ui.common.pagination;

/**
 * Keeps the pages that a PaginationEngine loads.
 */
public interface DataKeeper<T> {

    void addMediaData(T mediaData);
}
