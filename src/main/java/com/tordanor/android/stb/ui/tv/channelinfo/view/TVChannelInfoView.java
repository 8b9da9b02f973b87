/*
 * Implemented by the panel's layout. The presenter passes its model to render, renderSelection and
 * refreshViewRunnable, and passes the model's OffsetData to renderOffset.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoModel;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoState;

/**
 * Render contract of the channel info panel used by its presenter.
 */
public interface TVChannelInfoView {

    void scrollToLastPosition();

    void render(TVChannelInfoModel channelInfoModel);

    void renderOffset(TVChannelInfoState.OffsetData offsetData);

    /**
     * Receives the index that was selected before the change, as passed by selectProgramme.
     */
    void renderSelection(TVChannelInfoModel channelInfoModel, int prevSeleted);

    void startChannelInfoAnimation(boolean isPost);

    void needRefreshSmartCatchUps();

    void needRefreshEpgList();

    void requestFocusOnDLRButtonsPanel();

    void refreshViewRunnable(TVChannelInfoModel channelInfoModel);
}
