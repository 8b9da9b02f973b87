/*
 * Listeners registered here get OnLoadEvent with a page number when the list needs that page, and
 * loadFinish reports that a page has been delivered.
 */
package com.tordanor.android.core.ui.common.pagination;

/**
 * A scrolling list that tells its listeners which pages it needs.
 */
public interface DataLoader {

    /**
     * A requested page has been delivered.
     */
    void loadFinish();

    void addOnLoadListener(OnLoadListener onLoadListener);

    void removeOnLoadListener(OnLoadListener onLoadListener);

    interface OnLoadListener {

        void OnLoadEvent(int pageNum);
    }
}
