/*
 * Presenter contract for the EPG grid: bind a view, load a category's channels, then page in
 * programmes one page or several at a time.
 */
package com.tordanor.android.core.mvp.epg;

import java.util.List;

/**
 * EPG grid presenter. It observes the TV presenter, which calls onChannelUploaded once the channel
 * table has been written.
 */
public interface EpgPresenter {

    void onBind(EpgView view);

    void loadMediaItems(long categoryId);

    void startPagination(int page);

    void startPagination(List<Integer> pages);

    void onDestroy();

    void onChannelUploaded();
}
