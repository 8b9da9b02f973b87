/*
 * Holds the state of a TV channel info overlay. That state is a view mode (normal, live rewind or
 * smart catch-up), a playing state, a speed mode and the animation state derived from it, plus a
 * TVChannelInfoData holder that answers all channel, programme, catch-up and selection queries.
 * onRealOffsetChanged turns player offsets into progress-bar values inside one reused OffsetData.
 * The rewindOffset it computes also shifts the time used to pick the current programme in
 * setProgrammes. Channel changes and switchToSimple reset the offsets and go back to normal view.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.model;

import android.util.Log;

import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeTime;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.data.TVChannel;

import java.util.List;

public class TVChannelInfoState implements TVChannelInfoModel {

    // Live latency margin in milliseconds
    private static final float DEFAULT_LIVE_LATENCY = 30000.0F;

    /**
     * Null until switchToSimple or one of the live-rewind or smart-catch-up switches runs. While
     * null it compares unequal to NORMAL, so the progress hint is shown.
     */
    private ViewState viewState;
    /**
     * Null until playVideo or pauseVideo is first called.
     */
    private PlayingState playingState;

    private SpeedMode speedMode = SpeedMode.NORMAL;
    private AnimationState animationState = AnimationState.NORMAL;

    private TVChannelInfoData tvChannelInfoData = new TVChannelInfoData();
    /**
     * A single instance is mutated and returned by every onRealOffsetChanged call, so callers
     * holding it see later updates. Its rewindOffset is also read by setProgrammes.
     */
    private OffsetData progressBarData = new OffsetData();

    //IMPLEMENT INTERFACE METHODS --------------------------------------------------------------

    @Override
    public PlayingState getPlayingState() {
        return playingState;
    }

    @Override
    public TVChannel getChannel() {
        return tvChannelInfoData.getChannel();
    }

    @Override
    public void setChannel(TVChannel tvChannel) {
        // Only a different channel id resets the state, so setting the same channel again keeps
        // the offsets and view mode. Once a channel is held, the argument must be non-null because
        // its id is read.
        if ((tvChannelInfoData.getChannel() == null) || tvChannelInfoData.getChannel().getId() != tvChannel.getId()) {
            tvChannelInfoData.setChannel(tvChannel);
            switchToSimple();
        }
    }

    @Override
    public void setProgrammes(List<Programme> programmeFullList) {
        // The reference time is moved back by the current rewind offset, so the "now" programme is
        // the one at the rewound position. For example, a rewindOffset of 900000 anchors the list
        // 15 minutes earlier.
        tvChannelInfoData.setProgrammes(programmeFullList, System.currentTimeMillis() - progressBarData.rewindOffset);
    }

    @Override
    public Programme getProgrammeNow() {
        return tvChannelInfoData.getProgrammeNow();
    }

    @Override
    public Programme getProgrammeNext() {
        return tvChannelInfoData.getProgrammeNext();
    }

    @Override
    public Programme getProgrammeSecond() {
        return tvChannelInfoData.getProgrammeSecond();
    }

    @Override
    public ProgrammeType getProgrammeType(int programmeIndex) {
        return tvChannelInfoData.getProgrammeType(programmeIndex);
    }

    @Override
    public int getCatchUpAndProgrammesCount() {
        return tvChannelInfoData.getCatchUpAndProgrammesCount();
    }

    @Override
    public int getSelectedProgrammeIndex() {
        return tvChannelInfoData.getSelectedProgrammeIndex();
    }

    @Override
    public void setSelectedProgrammeIndex(int selectedProgramme) {
        tvChannelInfoData.setSelectedProgrammeIndex(selectedProgramme);
    }

    @Override
    public void clearOffsetData() {
        progressBarData.clean();
    }

    @Override
    public ProgrammeType getSelectedProgramme() {
        return tvChannelInfoData.getSelectedProgramme();
    }

    @Override
    public void switchToSimple() {
        // Offsets are cleared before the refresh, and the list is refreshed at the real current
        // time, so no earlier rewind shift remains.
        progressBarData.clean();
        tvChannelInfoData.refreshProgrammeList(System.currentTimeMillis());
        viewState = ViewState.NORMAL;
    }

    @Override
    public void switchToLiveRewind() {
        viewState = ViewState.LIVEREWIND;
    }

    @Override
    public boolean setLiveRewindInIfNeed() {
        // Returns true only when the mode actually changes, letting callers re-render once rather
        // than on every repeated request.
        boolean isNeedRender = false;
        if (viewState != ViewState.LIVEREWIND) {
            isNeedRender = true;
            viewState = ViewState.LIVEREWIND;
        }
        return isNeedRender;
    }

    @Override
    public boolean setSmartCatchUpInIfNeed() {
        boolean isNeedRender = false;
        if (viewState != ViewState.SMARTCARTCHUP) {
            isNeedRender = true;
            viewState = ViewState.SMARTCARTCHUP;
        }
        return isNeedRender;
    }

    @Override
    public void switchToSpeedMode(boolean isSpeedMode, String currentAction) {
        // Any speed mode freezes the animation, and returning to normal speed unfreezes it,
        // through refreshAnimationState.
        speedMode = isSpeedMode ? SpeedMode.SPEED_MODE : SpeedMode.NORMAL;
        tvChannelInfoData.setSpeedText(currentAction);
        refreshAnimationState();
    }

    private void refreshAnimationState() {
        animationState = speedMode == SpeedMode.NORMAL ? AnimationState.NORMAL : AnimationState.FROZEN;
    }

    @Override
    public TVChannelInfoState.AnimationState getAnimationState() {
        return animationState;
    }

    @Override
    public TVChannelInfoState.SpeedMode getSpeedMode() {
        return speedMode;
    }

    @Override
    public String getSpeedText() {
        return tvChannelInfoData.getSpeedText();
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void playVideo() {
        playingState = PlayingState.PLAYING;
    }

    @Override
    public void pauseVideo() {
        playingState = PlayingState.PAUSED;
    }

    @Override
    public OffsetData onRealOffsetChanged(long currentTimeOffset, long availability) {

        // fullValue always receives the raw availability, whatever the view mode.
        progressBarData.setFullValue(availability);

        long progressValue = 0;

        if (viewState == ViewState.SMARTCARTCHUP) {

            // In smart catch-up the bar spans the whole availability window. For example,
            // availability 3600000 with offset 600000 gives progress 3000000 of max 3600000.
            progressValue = availability - currentTimeOffset;
            progressBarData.setMaxValue(availability);
            progressBarData.setProgressValue(progressValue);
            progressBarData.setHintVisibility(true);

        } else {

            /*
            * At first we try to get current channel programme, we need it's start and stop times
            * because we will set this times to timeBar and use for all the other calculations
            * */
            Programme currentProgramme = tvChannelInfoData.getProgrammeNow();

            // Without a current programme, progressValue stays 0 and maxValue keeps whatever was
            // set before.
            if (currentProgramme != null) {

                /*
                * NOW you can calculate progressValue and set it to progressBarData below
                * */
                progressValue = System.currentTimeMillis() - currentProgramme.getStartTime();

                if (viewState == ViewState.LIVEREWIND) {

                    long progressOffset = availability - currentTimeOffset;
                    // The first branch is taken when the rewound position plus 30 s latency is
                    // past the elapsed part of the programme. For example, availability 3600000,
                    // offset 600000 and 20 min elapsed give 3030000 > 1200000, with no rewind
                    // offset. With offset 3300000, progressOffset is 300000, and 330000 < 1200000
                    // takes the else branch.
                    if ((progressOffset + DEFAULT_LIVE_LATENCY) > progressValue) { // In this case progressBar will show secondary fill from 0 to the actual progressSecondaryValue
                        progressBarData.setRewindProgress(progressOffset);
                        progressBarData.setProgressSecondaryValue(0);
                        progressBarData.setRewindOffset(0);
                    } else { // In this case progressBar will show secondary fill from the position of progressValue to actual progressSecondaryValue

                        progressBarData.setRewindProgress(progressOffset);
                        progressBarData.setProgressSecondaryValue(progressOffset);
                        // Continuing the example: 3300000 - (3600000 - 1200000) = 900000 ms, the
                        // value setProgrammes later subtracts from the current time.
                        progressBarData.setRewindOffset((currentTimeOffset - (availability - progressValue)));
                    }

                    progressBarData.setHintVisibility(true);
                } else {
                    progressBarData.setRewindOffset(0);
                    progressBarData.setProgressSecondaryValue(0);
                    progressBarData.setHintVisibility(false);
                }

                progressBarData.setMaxValue(currentProgramme.getStopTime() - currentProgramme.getStartTime());
            }

            // This overrides the visibility set just above and also applies when there is no
            // current programme: the hint is shown in live rewind, hidden in normal view.
            progressBarData.setHintVisibility(viewState != ViewState.NORMAL);
            progressBarData.setProgressValue(progressValue);
        }

        // Values are clamped to maxValue before the negative checks, so a negative maxValue still
        // ends with values of 0.
        if (progressBarData.getProgressValue() > progressBarData.getMaxValue()) {
            progressBarData.setProgressValue(progressBarData.getMaxValue());
        }

        if (progressBarData.getProgressSecondaryValue() > progressBarData.getMaxValue()) {
            progressBarData.setProgressSecondaryValue(progressBarData.getMaxValue());
        }

        if (progressBarData.getProgressValue() < 0) {
            progressBarData.setProgressValue(0);
        }

        if (progressBarData.getProgressSecondaryValue() < 0) {
            progressBarData.setProgressSecondaryValue(0);
        }

        return progressBarData;
    }

    @Override
    public void loadingCatchUpEnd(List<CatchupHelper> catchUpHelpers) {
        tvChannelInfoData.setCatchUps(catchUpHelpers);
    }

    public boolean isProgrammeListEmpty() {
        // True when the list is null or empty.
        return !(tvChannelInfoData.getProgrammeList() != null && !tvChannelInfoData.getProgrammeList().isEmpty());
    }

    public boolean isProgrammeListForShowEmpty() {
        return !(tvChannelInfoData.getProgrammeListForShow() != null && !tvChannelInfoData.getProgrammeListForShow().isEmpty());
    }

    @Override
    public boolean isCatchUpExists() {
        return tvChannelInfoData.isCatchUpExists();
    }

    @Override
    public boolean isFakeList() {
        return tvChannelInfoData.isFakeList();
    }

    @Override
    public ProgrammeTime onNextProgramme(long dataPositionMills) {
        return tvChannelInfoData.onNextProgramme(dataPositionMills);
    }

    /**
     * An inner class whose setters are package-private, so only code in this package can change
     * the values that views read through the public getters.
     */
    public class OffsetData {

        private long maxValue = 0;
        private long progressValue = 0;

        private float rewindProgress = 0.0f;
        private float progressSecondaryValue = 0.0f;

        private long rewindOffset = 0;

        private boolean hintVisibility = false;

        private long fullValue;

        /**
         * Resets every value to its default. switchToSimple and clearOffsetData both use it to
         * drop a previous rewind.
         */
        void clean() {
            maxValue = 0;
            progressValue = 0;
            rewindProgress = 0;
            progressSecondaryValue = 0;
            rewindOffset = 0;
            hintVisibility = false;
            fullValue = 0;
            Log.d("offset", " rewindProgress " + rewindProgress + " rewindOffset " + rewindOffset);
        }

        public long getMaxValue() {
            return maxValue;
        }

        void setMaxValue(long value) {
            maxValue = value;
        }

        public long getProgressValue() {
            return progressValue;
        }

        void setProgressValue(long value) {
            progressValue = value;
        }

        /**
         * Every read and write of the rewind values is logged under the "offset" tag.
         */
        public long getRewindOffset() {
            Log.d("offset", " rewindOffset " + rewindOffset);
            return rewindOffset;
        }

        void setRewindOffset(long value) {
            Log.d("offset", " rewindOffset " + value);
            rewindOffset = value;
        }

        public float getProgressSecondaryValue() {
            return progressSecondaryValue;
        }

        void setProgressSecondaryValue(float value) {
            progressSecondaryValue = value;
        }

        public boolean isHintVisibility() {
            return hintVisibility;
        }

        void setHintVisibility(boolean value) {
            hintVisibility = value;
        }

        public long getFullValue() {
            return fullValue;
        }

        void setFullValue(long value) {
            fullValue = value;
        }

        public float getRewindProgress() {
            Log.d("offset", " rewindProgress " + rewindProgress);
            return rewindProgress;
        }

        void setRewindProgress(float value) {
            Log.d("offset", " rewindProgress " + value);
            rewindProgress = value;
        }
    }

    /**
     * Only these three modes exist: NORMAL is switchToSimple's mode; the others are set by the
     * rewind and catch-up switches.
     */
    public enum ViewState {
        NORMAL, LIVEREWIND, SMARTCARTCHUP
    }

    public enum AnimationState {
        NORMAL, FROZEN
    }

    public enum PlayingState {
        PLAYING, PAUSED
    }

    public enum SpeedMode {
        NORMAL, SPEED_MODE
    }
}
