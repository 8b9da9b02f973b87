/*
 * Keeps one TVChannelInfoState as the panel's model. Every entry point changes that model,
 * sometimes changes the TordanorVideo player as well, and then hands the model to
 * TVChannelInfoView to render. Player callbacks (speed changes, offset updates, programme ends)
 * and the control buttons go through the same model, so the view state, speed mode and play/pause
 * state follow what was last told to the player. EPG data comes from RequestEngine. Catch-ups come
 * from a lazily created CatchUpListPresenter that calls back into this class as its
 * CatchUpListView. Replies for a channel other than the model's current one are dropped.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.presenter;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.GlobView;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeTime;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.media.TordanorVideo;
import com.tordanor.android.core.mvp.catchup.CatchUpListPresenter;
import com.tordanor.android.core.mvp.catchup.CatchUpListPresenterImpl;
import com.tordanor.android.core.mvp.catchup.CatchUpListView;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoModel;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoState;
import com.tordanor.android.stb.ui.tv.channelinfo.view.TVChannelInfoView;
import com.tordanor.android.stb.ui.tv.channelinfo.view.TVChannelInfoViewLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Drives the channel info panel in its three states. NORMAL shows the channel and its programmes;
 * LIVEREWIND controls the player's offset behind live (speeds, play, pause); SMARTCARTCHUP plays
 * the channel's catch-ups, selected in the DLR list, one after another. Catch-ups come through
 * CatchUpListPresenter, the panel's programmes from the EPG request.
 */
public class TVChannelInfoPresenterImpl implements TVChannelInfoPresenter, CatchUpListView {

    /**
     * Fastest rewind / fast-forward: 32 times real time. Speeds double from 2.
     */
    private static final int MAX_SPEED = 32;
    /**
     * Each press in the current direction doubles the speed, capped at MAX_SPEED: 2, 4, 8, 16, 32,
     * 32. A press the other way, or a press from normal play, restarts at FIRST_SPEED in the new
     * direction.
     */
    private static final int FIRST_SPEED = 2;
    /**
     * The panel's EPG request spans a day either side of now.
     */
    private static final long EPG_RANGE_MILLIS = 24 * 60 * 60 * 1000L;

    private final AppTordanor app;
    private final TVChannelInfoView view;
    private final GlobView globView;
    private final Context context;
    private final TordanorVideo tvVideo;
    /**
     * The single state object of the panel; it is passed to every render call and returned by
     * getChannelInfoState, so views read the same object the presenter changes.
     */
    private final TVChannelInfoModel model = new TVChannelInfoState();
    /**
     * Created on first need by catchUpListPresenterCreate and reused for every later catch-up
     * request.
     */
    private CatchUpListPresenter catchUpListPresenter;
    /**
     * When catch-ups were last asked for (uptime, the clock of the view's delayed refresh); the view
     * queues a refresh after every request, and only the refresh that is due goes through.
     */
    private long lastCatchUpsRequestTime;

    /**
     * @param globView gets the errors and announcements of the panel's own requests
     * @param context  the screen, for the speed texts
     */
    public TVChannelInfoPresenterImpl(AppTordanor app, TVChannelInfoView view, GlobView globView, Context context, TordanorVideo tvVideo) {
        this.app = app;
        this.view = view;
        this.globView = globView;
        this.context = context;
        this.tvVideo = tvVideo;
        // The panel starts in NORMAL, so callers never see a null view state.
        model.switchToSimple();
    }

    //TVChannelInfoPresenter --------------------------------------------------------------------

    @Override
    public void onChannelSet(TVChannel channel) {
        // Only stores and renders the channel; programmes and catch-ups for it come from
        // loadEpgForChannel and loadCatchUpsForChannel.
        model.setChannel(channel);
        view.render(model);
    }

    @Override
    public void onProgrammesSet(List<Programme> programmeList) {
        // The selection is read before setProgrammes, which resets it, so the playing catch-up can
        // be found again in the new list.
        ProgrammeType selected = model.getSelectedProgramme();
        model.setProgrammes(programmeList);
        keepPlayingCatchUpSelected(selected);
        view.render(model);
    }

    @Override
    public void setNormalState() {
        // Resets only the model and the player's speed; the media is not switched here, so onLive
        // is the call that also goes back to live.
        if (tvVideo.getSpeed() != 0)
            tvVideo.setSpeed(0);
        model.switchToSpeedMode(false, null);
        model.playVideo();
        model.switchToSimple();
        view.render(model);
    }

    @Override
    public void setDLRState() {
        TVChannel channel = model.getChannel();
        // Without a channel, or with a channel that has no live rewind, nothing changes and no
        // animation starts.
        if (channel == null || !channel.isLiveRewind())
            return;
        // Shown first, so the control panel can take the focus right after this call.
        view.startChannelInfoAnimation(true);
        setLiveRewindInfNeed();
    }

    @Override
    public void loadEpgForChannel(@NonNull final TVChannel tvChannel) {
        long now = DateFormatUtils.getCurrentTimeMillis();
        // Example: at now = 1,000,000,000,000 ms the request covers 999,913,600,000 to
        // 1,000,086,400,000, for one channel id only.
        RequestEngine.getInstance(app).getEpg(Collections.singletonList(tvChannel.getId()), now - EPG_RANGE_MILLIS, now + EPG_RANGE_MILLIS,
                new RetrofitMigrationCallback<Map<String, List<Programme>>>() {
                    @Override
                    public OnResponseListener getOnResponseListener() {
                        return null;
                    }

                    @Override
                    public void success(Map<String, List<Programme>> epgMap, Response response) {
                        // A reply for a channel the panel has left is dropped.
                        TVChannel channel = model.getChannel();
                        if (channel != null && channel.getId() == tvChannel.getId()) {
                            // The map is keyed by the channel id as a string; a null map or a
                            // missing key passes null to onProgrammesSet.
                            onProgrammesSet(epgMap != null ? epgMap.get(String.valueOf(tvChannel.getId())) : null);
                        }
                    }

                    @Override
                    public void failure(Throwable throwable, Response error) {
                        // Either part can be null; each non-null one goes to globView, so one
                        // failure can produce two reports.
                        if (throwable != null)
                            globView.onError(throwable);
                        if (error != null)
                            globView.onUnsuccessful(error);
                    }
                });
    }

    @Override
    public void loadCatchUpsForChannel(@NonNull TVChannel tvChannel) {
        catchUpListPresenterCreate();
        // Stamped before the request goes out, so onNewCatchUpsNeeded counts its delay from the
        // request, not from the reply, which comes back through the CatchUpListView methods below.
        lastCatchUpsRequestTime = SystemClock.uptimeMillis();
        catchUpListPresenter.getCatchUps(tvChannel.getId());
    }

    @Override
    public void setCatchUps(@Nullable List<CatchupHelper> helpers) {
        // Read before loadingCatchUpEnd, which resets the selection, in the same way as in
        // onProgrammesSet.
        ProgrammeType selected = model.getSelectedProgramme();
        model.loadingCatchUpEnd(helpers);
        // When the playing catch-up is kept, the list keeps its scroll; otherwise the view is
        // asked to scroll to its last position.
        if (!keepPlayingCatchUpSelected(selected)) {
            view.scrollToLastPosition();
        }
        view.render(model);
    }

    /**
     * A refresh of the catch-ups or programmes resets the selection; in smart catch-up the catch-up
     * that is playing stays selected, so its end still moves on to the next one.
     */
    private boolean keepPlayingCatchUpSelected(ProgrammeType selected) {
        // Returns true whenever smart catch-up has a catch-up selected, even if its id is no
        // longer in the list, and the caller then skips its scroll. Catch-ups are matched by
        // getId, not by reference, and the first match wins.
        if (model.getViewState() != TVChannelInfoState.ViewState.SMARTCARTCHUP || !(selected instanceof CatchupHelper))
            return false;
        for (int i = 0; i < model.getCatchUpAndProgrammesCount(); i++) {
            ProgrammeType programmeType = model.getProgrammeType(i);
            if (programmeType instanceof CatchupHelper && ((CatchupHelper) programmeType).getId() == ((CatchupHelper) selected).getId()) {
                model.setSelectedProgrammeIndex(i);
                break;
            }
        }
        return true;
    }

    /**
     * Plays the panel's channel live.
     */
    @Override
    public void playChannel() {
        TVChannel channel = model.getChannel();
        if (channel == null)
            return;
        // Smart catch-up mode is turned off in the player before the player is switched to the
        // live channel.
        tvVideo.onSmartCatchUpModeChange(false);
        tvVideo.switchOnMediaObject(channel);
        model.playVideo();
    }

    @Override
    public void selectNextProgramme() {
        // At the last item nothing happens, so there is no wrap-around; selectPrevProgramme stops
        // at index 0 in the same way.
        int next = model.getSelectedProgrammeIndex() + 1;
        if (next < model.getCatchUpAndProgrammesCount())
            selectProgramme(next);
    }

    @Override
    public void selectPrevProgramme() {
        int prev = model.getSelectedProgrammeIndex() - 1;
        if (prev >= 0)
            selectProgramme(prev);
    }

    /**
     * A catch-up plays in smart catch-up. Leaving the catch-ups for the programme on air goes back
     * to live; later programmes are only selected.
     */
    @Override
    public void selectProgramme(int position) {
        ProgrammeType programmeType = model.getProgrammeType(position);
        // An index without an item, or no channel, leaves the selection unchanged.
        if (programmeType == null || model.getChannel() == null)
            return;
        // Kept so renderSelection can tell the view which item lost the selection.
        int prevSelected = model.getSelectedProgrammeIndex();
        model.setSelectedProgrammeIndex(position);
        if (programmeType instanceof CatchupHelper) {
            // Switching the media also ends a speed mode.
            model.switchToSpeedMode(false, null);
            // The model enters smart catch-up before the player switches to the catch-up; the old
            // offset data is cleared afterwards, since it belongs to the media that was playing.
            model.setSmartCatchUpInIfNeed();
            tvVideo.onSmartCatchUpModeChange(true);
            tvVideo.switchOnMediaObject((CatchupHelper) programmeType);
            model.playVideo();
            model.clearOffsetData();
            view.render(model);
        } else if (model.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP && programmeType == model.getProgrammeNow()) {
            playChannel();
            model.clearOffsetData();
            // After going live, the model is asked to enter live rewind, with the offset cleared
            // for the live stream.
            model.setLiveRewindInIfNeed();
            view.render(model);
        }
        view.renderSelection(model, prevSelected);
    }

    @Override
    public TVChannelInfoModel getChannelInfoState() {
        return model;
    }

    @Nullable
    @Override
    public TVChannel getChannel() {
        return model.getChannel();
    }

    @Override
    public ProgrammeType getProgrammeType(int position) {
        return model.getProgrammeType(position);
    }

    @Override
    public int getCatchUpAndProgrammesCount() {
        return model.getCatchUpAndProgrammesCount();
    }

    @Override
    public TVChannelInfoState.ViewState getViewState() {
        return model.getViewState();
    }

    @Override
    public void setLiveRewindInfNeed() {
        // The model returns whether its state changed, and the view renders only then.
        if (model.setLiveRewindInIfNeed())
            view.render(model);
    }

    @Override
    public void setSmartCatchUpInIfNeed() {
        if (model.setSmartCatchUpInIfNeed())
            view.render(model);
    }

    @Override
    public boolean isPaused() {
        return model.getPlayingState() == TVChannelInfoState.PlayingState.PAUSED;
    }

    @Override
    public boolean isAnimationFrozen() {
        return model.getAnimationState() == TVChannelInfoState.AnimationState.FROZEN;
    }

    @Override
    public void clearOffsetData() {
        model.clearOffsetData();
    }

    //SpeedModeChangingListener -----------------------------------------------------------------

    @Override
    public void onSpeedModeChanged(int speed) {
        // Example: speed -8 gives the rewind text with 8 and speed 4 the forward text with 4;
        // speed 0 leaves the text null and turns speed mode off.
        String speedText = null;
        if (speed < 0)
            speedText = context.getString(R.string.stb_tv_info_speed_rewind, -speed);
        else if (speed > 0)
            speedText = context.getString(R.string.stb_tv_info_speed_forward, speed);
        model.switchToSpeedMode(speed != 0, speedText);
        // The player plays again once it leaves speed mode.
        if (speed == 0)
            model.playVideo();
        view.render(model);
    }

    //RewindControlListener ---------------------------------------------------------------------

    @Override
    public void pressedForwardBtn() {
        if (model.getChannel() == null)
            return;
        int speed = tvVideo.getSpeed();
        // Example: at -8 or 0 this gives 2, at 16 it gives 32, and at 32 it stays 32.
        changeSpeed(speed <= 0 ? FIRST_SPEED : Math.min(speed * 2, MAX_SPEED));
    }

    @Override
    public void pressedRewindBtn() {
        if (model.getChannel() == null)
            return;
        int speed = tvVideo.getSpeed();
        // Mirrors forward: at 4 or 0 this gives -2, at -2 it gives -4, and at -32 it stays -32.
        changeSpeed(speed >= 0 ? -FIRST_SPEED : Math.max(speed * 2, -MAX_SPEED));
    }

    private void changeSpeed(int speed) {
        // The player gets the speed first, then the model and view follow through
        // onSpeedModeChanged, so the texts match the speed the player was given.
        tvVideo.setSpeed(speed);
        onSpeedModeChanged(speed);
    }

    @Override
    public void pressedPlayBtn() {
        if (model.getChannel() == null)
            return;
        // Also ends a speed mode: playback resumes at the reached offset.
        tvVideo.play();
        // onSpeedModeChanged(0) sets the model to playing and renders.
        onSpeedModeChanged(0);
    }

    @Override
    public void pressedPauseBtn() {
        if (model.getChannel() == null)
            return;
        // Pausing also ends a speed mode.
        tvVideo.pause();
        model.switchToSpeedMode(false, null);
        model.pauseVideo();
        view.render(model);
    }

    @Override
    public void onLive() {
        TVChannel channel = model.getChannel();
        if (channel == null)
            return;
        // Both ways of going live also end a speed mode.
        if (model.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP) {
            playChannel();
        } else if (model.getViewState() == TVChannelInfoState.ViewState.LIVEREWIND) {
            // In LIVEREWIND the channel is already playing, so rewinding to offset 0 is enough; in
            // NORMAL the player is not touched and only the model is reset.
            tvVideo.rewindTo(0);
        }
        model.switchToSpeedMode(false, null);
        model.playVideo();
        model.switchToSimple();
        view.render(model);
    }

    @Override
    public void onNewEpgNeeded() {
        TVChannel channel = model.getChannel();
        if (channel != null)
            loadEpgForChannel(channel);
    }

    @Override
    public void onNewCatchUpsNeeded() {
        TVChannel channel = model.getChannel();
        // lastCatchUpsRequestTime starts at 0, so the first call goes through once uptime passes
        // the delay. Later calls go through only when the delay has passed since the last request,
        // whether that request came from here or from loadCatchUpsForChannel.
        if (channel != null && channel.isLiveRewind()
                && SystemClock.uptimeMillis() - lastCatchUpsRequestTime >= TVChannelInfoViewLayout.SMART_CATCHUPS_REFRESH_DELAY_MILLIS) {
            loadCatchUpsForChannel(channel);
            view.needRefreshSmartCatchUps();
        }
    }

    //RealOffsetObserver ------------------------------------------------------------------------

    @Override
    public void onRealOffsetChanged(long mils, long millsFull) {
        // Fast-forward that reaches live ends the speed mode in the player itself.
        if (model.getSpeedMode() == TVChannelInfoState.SpeedMode.SPEED_MODE && tvVideo.getSpeed() == 0)
            onSpeedModeChanged(0);
        // The model turns the two values into OffsetData for the view; the speed check above runs
        // first, so this render already shows normal play.
        view.renderOffset(model.onRealOffsetChanged(mils, millsFull));
    }

    @Override
    public ProgrammeTime onNextProgram(long currentPosMills) {
        // The view refresh runs after the model has moved on, so it shows the new programme.
        ProgrammeTime programmeTime = model.onNextProgramme(currentPosMills);
        view.refreshViewRunnable(model);
        return programmeTime;
    }

    @Override
    public void onGetOutFromStartRewindBound(long limitBoundOffset) {
        // The player has left speed mode and plays from the bound.
        onSpeedModeChanged(0);
    }

    //CatchUpListView ---------------------------------------------------------------------------

    @Override
    public void catchUpListPresenterCreate() {
        // This presenter acts as the catch-up presenter's view, so its replies come back to the
        // setCatchUps and onEmptyCatchUpsResponse methods below.
        if (catchUpListPresenter == null)
            catchUpListPresenter = new CatchUpListPresenterImpl(app, this);
    }

    /**
     * Catch-ups come grouped by day; the panel lists those that have ended, oldest first.
     */
    @Override
    public void setCatchUps(HashMap<Date, ArrayList<CatchupHelper>> catchUpMap, long channelsId) {
        TVChannel channel = model.getChannel();
        // A reply for another channel, or one that arrives when no channel is set, is dropped.
        if (channel == null || channel.getId() != channelsId)
            return;
        long now = DateFormatUtils.getCurrentTimeMillis();
        List<CatchupHelper> catchUps = new ArrayList<>();
        for (ArrayList<CatchupHelper> dayCatchUps : catchUpMap.values()) {
            for (CatchupHelper catchupHelper : dayCatchUps) {
                // A catch-up whose end is still in the future is left out; one ending exactly now
                // is kept.
                if (catchupHelper.getEnd() <= now)
                    catchUps.add(catchupHelper);
            }
        }
        // The HashMap gives the days in no set order, so the merged list is sorted by begin time.
        Collections.sort(catchUps, new Comparator<CatchupHelper>() {
            @Override
            public int compare(CatchupHelper first, CatchupHelper second) {
                return Long.compare(first.getBegin(), second.getBegin());
            }
        });
        setCatchUps(catchUps);
    }

    @Override
    public void onEmptyCatchUpsResponse(long channelId) {
        TVChannel channel = model.getChannel();
        // An empty reply for the current channel clears the catch-ups through the same path as a
        // full reply, passing null.
        if (channel != null && channel.getId() == channelId)
            setCatchUps(null);
    }

    /**
     * The panel asks for one channel's catch-ups only, never for the catch-up channels, so this
     * and onEmptyChannelsResponse have nothing to do.
     */
    @Override
    public void setChannels(List<TVChannel> channelList) {
    }

    @Override
    public void onEmptyChannelsResponse() {
    }

    @Override
    public void getAnnouncement() {
        // Errors and announcements from the catch-up presenter go to the same globView as the EPG
        // errors.
        globView.getAnnouncement();
    }

    @Override
    public void onError(Throwable throwable) {
        globView.onError(throwable);
    }

    @Override
    public void onUnsuccessful(Response response) {
        globView.onUnsuccessful(response);
    }
}
