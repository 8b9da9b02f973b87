/*
 * Screen side of the announcement presenter; it receives the loaded announcement list.
 */
package com.tordanor.android.core.mvp.announcement;

import com.tordanor.android.core.data.AnnouncementList;

public interface AnnounceView {

    void showAnnouncements(AnnouncementList announcements);
}
