/*
 * Runs the set-top TV screen: a player view, a channel info panel, a pin code layout, a quick
 * channel grid and an EPG grid, each driven by its own presenter that calls back into this
 * activity. Start-up chains callbacks: loadCategories leads to categoriesLoaded, which requests
 * the channel list, and mediaObjectsLoaded then fills the grid and the switcher and, on the first
 * load, switches to the saved channel and sets firstBootFinished. Key events pass through
 * dispatchKeyEvent, onKeyDown and a priority chain in onKeyUp, and most branches are gated on
 * whether a grid is open or what state the info panel is in. Watched time is kept as an interval
 * starting at lastSwitchingTime, which is closed and saved on every channel switch and in onStop.
 * The current channel and category are saved through UtilsCore and read back when the screen
 * restarts or a grid opens.
 */
package com.tordanor.android.stb.ui.tv;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.HideKeyboardListener;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Channel;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeTime;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.channels.DBChannelModel;
import com.tordanor.android.core.db.channels.DBChannelUtils;
import com.tordanor.android.core.media.TordanorVideo;
import com.tordanor.android.core.mvp.catchup.CatchUpListPresenter;
import com.tordanor.android.core.mvp.catchup.CatchUpListPresenterImpl;
import com.tordanor.android.core.mvp.catchup.CatchUpListView;
import com.tordanor.android.core.mvp.epg.EpgPresenter;
import com.tordanor.android.core.mvp.epg.EpgPresenterImpl;
import com.tordanor.android.core.mvp.epg.EpgView;
import com.tordanor.android.core.mvp.tv.logic.TVChannelSwitcherPresenter;
import com.tordanor.android.core.mvp.tv.logic.TVChannelSwitcherPresenterImpl;
import com.tordanor.android.core.mvp.tv.logic.TVChannelSwitchableView;
import com.tordanor.android.core.mvp.tv.logic.TVSwitchChannelKeyAndTouchDetector;
import com.tordanor.android.core.mvp.tv.logic.TVSwitchChannelKeyAndTouchDetectorImpl;
import com.tordanor.android.core.mvp.tv.mvp.TVPresenter;
import com.tordanor.android.core.mvp.tv.mvp.TVPresenterImpl;
import com.tordanor.android.core.mvp.tv.mvp.TVView;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.MediaStbActivity;
import com.tordanor.android.stb.ui.main.menu.wrapper.MainMenuItem;
import com.tordanor.android.stb.ui.pincode.PinCodeLayout;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoState;
import com.tordanor.android.stb.ui.tv.channelinfo.presenter.TVChannelInfoPresenter;
import com.tordanor.android.stb.ui.tv.channelinfo.presenter.TVChannelInfoPresenterImpl;
import com.tordanor.android.stb.ui.tv.channelinfo.view.TVChannelInfoViewLayout;
import com.tordanor.android.stb.ui.tv.epg.EpgQuickChannelSelection;
import com.tordanor.android.stb.ui.tv.epg.grid.EpgAdapter;
import com.tordanor.android.stb.ui.tv.quickselection.TVQuickChannelSelection;
import com.tordanor.android.stb.ui.tv.quickselection.grid.TVChannelAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the view for the TV, EPG, channel switcher and catch-up presenters and as the player's
 * offset observer, so most public methods here are callbacks invoked by those objects rather than
 * by the activity itself.
 */
public class TVActivity extends MediaStbActivity implements TVView, EpgView, TVChannelSwitchableView,
        HideKeyboardListener, TordanorVideo.RealOffsetObserver, CatchUpListView {

    public static final long REFRESH_INTERVAL_MS = 1000;

    private TordanorVideo tvVideo;
    private TVPresenter tvPresenter;
    private EpgPresenter epgPresenter;
    private TVChannelSwitcherPresenter tvChannelSwitcherPresenter;
    private TVQuickChannelSelection tvQuickChannelSelection;
    private TVChannelInfoViewLayout tvChannelInfo;
    private CatchUpListPresenter catchUpListPresenter;
    /**
     * Catch-up channel list from the catch-up presenter; stays null until setChannels runs and is
     * handed as the same list to both grids.
     */
    @Nullable
    private List<TVChannel> catchUpsChannels;

    private EpgQuickChannelSelection epgChannelSelection;
    private TVChannelInfoPresenter tvChannelInfoPresenter;
    /**
     * False until the first channel list has been handled on the UI thread; while false, BACK
     * closes the activity and every other key is swallowed by dispatchKeyEvent.
     */
    private boolean firstBootFinished;
    /**
     * Start of the current watched interval; null until refreshInDataBase first runs, so that
     * first call only starts the clock and saves nothing.
     */
    @Nullable
    private Date lastSwitchingTime = null;
    /**
     * One-shot flag; the three-argument mediaObjectsLoaded opens the EPG grid when it is set, then
     * clears it.
     */
    private boolean showEpg = false;

    PinCodeLayout pinCodeLayout;
    private TVSwitchChannelKeyAndTouchDetector actionDetector;
    private ViewPropertyAnimator viewPropertyAnimator;

    private int displayHeight;

    /**
     * Used by the quick grid and the EPG guide to request a switch; the implementation below
     * forwards to the channel switcher presenter.
     */
    public interface ChannelSwitchListener {
        void switchOnChannel(TVChannel channel, boolean withDescription);
    }

    public interface OnCategoryChosen {
        void onCategoryChosen(Category channel);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.activity_tv_stb);

        tvVideo = findViewById(R.id.tv_video);
        tvVideo.setAnnouncePresenter(announcePresenter);
        tvVideo.setAppTordanor((AppTordanor) getApplication());
        pinCodeLayout = findViewById(R.id.tv_pin_code);
        // The pin code layout reports to the player, so a pin entry acts on playback directly.
        pinCodeLayout.addPinCodeClient(tvVideo);
        tvChannelInfo = findViewById(R.id.tv_channel_info);
        // Built after tvVideo is configured because the player is one of its constructor
        // arguments.
        tvChannelInfoPresenter = new TVChannelInfoPresenterImpl((AppTordanor) getApplication()
                , tvChannelInfo
                , this
                , this
                , tvVideo);
        tvChannelInfo.setPresenter(tvChannelInfoPresenter);

        // Routes the player's offset events to onRealOffsetChanged, onNextProgram and
        // onGetOutFromStartRewindBound below.
        tvVideo.setRealOffsetObserver(this);

        // Forwards each player lifecycle event to the info panel so its display tracks playback;
        // onSwitch is ignored.
        tvVideo.addTordanorVideoViewListener(new TordanorVideo.VideoListener() {
            @Override
            public void onStartVideo() {
                tvChannelInfo.onStartVideo();
            }

            @Override
            public void onSwitch() {

            }

            @Override
            public void onPauseVideo() {
                tvChannelInfo.onPauseVideo();
            }

            @Override
            public void onPrepared() {
                tvChannelInfo.onPrepared();
            }

            @Override
            public void onEnded() {
                tvChannelInfo.onEnded();
            }

            @Override
            public void onStopVideo() {
                tvChannelInfo.onStopVideo();
            }

            @Override
            public void onError() {
                tvChannelInfo.onError();
            }
        });

        tvQuickChannelSelection = findViewById(R.id.tv_quick_channel_selection);
        tvQuickChannelSelection.setListeners(channelSwitchListener, hideGridListener, this, onCategoryChosen);

        epgChannelSelection = findViewById(R.id.epg_quick_channel_selection);

        // RUN_EPG makes the guide open once the first channel list has loaded.
        String additionalIntent = getIntent().getStringExtra(MainMenuItem.ADDITIONAL_INTENT);
        if (additionalIntent != null && additionalIntent.equals(MainMenuItem.RUN_EPG))
            showEpg = true;

        // The switcher is bound to this view and then to the key/touch detector; onKeyUp later
        // passes unhandled keys to that same detector.
        tvChannelSwitcherPresenter = new TVChannelSwitcherPresenterImpl();
        tvChannelSwitcherPresenter.bindView(this);
        actionDetector = createUserActionDetector();
        tvChannelSwitcherPresenter.bindActionDetector(actionDetector);


        // The channel page size; mediaObjectsLoaded divides adapter positions by it.
        tvPresenter = new TVPresenterImpl((AppTordanor) getApplication(), this, tvQuickChannelSelection.getDataLoader(), tvQuickChannelSelection.getChannelsAdapter(), TVChannelAdapter.ITEMS_ON_PAGE, true);
        // loadCategories starts the start-up chain; its result arrives in categoriesLoaded.
        tvPresenter.onBind(this);
        tvPresenter.loadCategories();

        // The EPG presenter uses the EPG grid, its adapter and the EPG page size, and is
        // registered as an observer of tvPresenter.
        epgPresenter = new EpgPresenterImpl((AppTordanor) getApplication(), this, epgChannelSelection.getGrid(), epgChannelSelection.getAdapter(), EpgAdapter.ITEMS_ON_PAGE, true);
        tvPresenter.addObserver(epgPresenter);

        // The presenter must exist before the request; the result comes back through setChannels
        // or onEmptyChannelsResponse.
        catchUpListPresenterCreate();
        catchUpListPresenter.getCatchUpChannels();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true without calling super consumes the event. Before first boot that happens
        // to every key other than BACK, so no view sees input until the channel list is ready.
        // After first boot, any key restarts the animation of a visible info panel and then
        // dispatches normally.
        boolean needTransfer = true;
        if (!firstBootFinished && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            if (tvChannelInfo.getVisibility() == View.VISIBLE) tvChannelInfo.startChannelInfoAnimation(true);
            if (firstBootFinished) needTransfer = super.dispatchKeyEvent(event);
        }

        return needTransfer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the EPG grid gets key-down events directly, and super handles the key if the grid
        // does not consume it.
        if (isAnyQuickChannelSelectionActive()) {
            if (epgChannelSelection.getVisibility() == View.VISIBLE)
                return epgChannelSelection.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
            else
                return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Initialised when the activity is constructed, before onCreate, but it reads
     * tvChannelSwitcherPresenter only when called, by which time onCreate has set it.
     */
    private final ChannelSwitchListener channelSwitchListener = new ChannelSwitchListener() {
        @Override
        public void switchOnChannel(TVChannel channel, boolean withDescription) {
            tvChannelSwitcherPresenter.switchOnChannel(channel, withDescription);
        }
    };

    private final TVChannelAdapter.HideGridListener hideGridListener = new TVChannelAdapter.HideGridListener() {
        @Override
        public void hideGrid() {
            hideChannelsGreed();
        }
    };

    /**
     * Records the category in the switcher first, then loads its channels; the list comes back
     * through mediaObjectsLoaded.
     */
    OnCategoryChosen onCategoryChosen = new OnCategoryChosen() {
        @Override
        public void onCategoryChosen(Category category) {
            tvChannelSwitcherPresenter.setCurrentCategory(category);
            tvPresenter.loadMediaItems(category.getId());
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Branches are tried in order and only the first match runs. The first condition groups as
        // (BACK and onKeyBack()) or (pin layout visible and it consumed the key), so the pin
        // layout only sees keys that back handling did not take. needTransfer becomes false only
        // when every consumer it reaches declines the key.
        boolean needTransfer = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && onKeyBack() || isPinCodLayoutVisible() && pinCodeLayout.onKeyUp(keyCode, event)) {
            // already handled
        } else if (event.getAction() == KeyEvent.ACTION_UP && !isAnyQuickChannelSelectionActive() && event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            TVChannel channel = tvChannelSwitcherPresenter.getCurrentChannel();
            onShowChannelInfo(channel, true);
        } else if (event.getAction() == KeyEvent.ACTION_UP && (!tvChannelSwitcherPresenter.isTyping() || tvChannelInfo.getVisibility() != View.VISIBLE) && !isAnyQuickChannelSelectionActive() && !isSmartCatchUpsActive() &&
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            showTVChannelsGreed();
        } else if (event.getAction() == KeyEvent.ACTION_UP && !isAnyQuickChannelSelectionActive() && (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_F2)) {
            // Any typed channel number is applied before the EPG grid opens, so the guide selects
            // the channel just switched to.
            tvChannelSwitcherPresenter.switchChannelByTypedNumber();
            showEpgChannelsGreed();
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) && !isAnyQuickChannelSelectionActive() &&
                tvChannelSwitcherPresenter.getCurrentChannel().isLiveRewind() && (tvChannelInfo.getVisibility() != View.VISIBLE || (tvChannelInfo.getVisibility() == View.VISIBLE && tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.NORMAL))) {
                tvChannelInfoPresenter.setDLRState();
                tvChannelInfo.requestFocusOnDLRButtonsPanel();
        } else if (!isAnyQuickChannelSelectionActive() && tvChannelInfo.liveRewindsButtonPressHandling(keyCode)) {
            if (tvChannelInfo.getVisibility() != View.VISIBLE)
                tvChannelInfo.startChannelInfoAnimation(true);
        } else if (!isAnyQuickChannelSelectionActive() && (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.NORMAL || tvChannelInfo.getVisibility() != View.VISIBLE)) {
            // With no grid open and the panel normal or hidden, the detector gets the key first
            // and super second.
            if (!actionDetector.onKeyUp(keyCode, event) && !super.onKeyUp(keyCode, event)) needTransfer = false;
        } else if (!super.onKeyUp(keyCode, event)) {
            needTransfer = false;
        }
        return needTransfer;
    }

    @Override
    protected void onStopBeforeStatisticServiceUnbind() {
        super.onStopBeforeStatisticServiceUnbind();
        tvVideo.stopPlayer();
    }

    /**
     * @return the player view
     */
    @Override
    public TordanorVideo getTordanorVideo() {
        return tvVideo;
    }

    @Override
    protected ServiceConnection getStatisticServiceConnection() {
        // Returns null while tvVideo is not yet set, since the connection belongs to the player.
        return tvVideo != null ? tvVideo.getStatisticServiceConnection() : null;
    }

    /**
     * Each back press undoes one layer: search field, then open grids, then a non-normal panel
     * state (back to live), then a visible panel. Only when none applies does it finish the
     * activity, and that is the only case that returns false.
     */
    public boolean onKeyBack() {
        if (tvQuickChannelSelection.getSearchEdit().getVisibility() == View.VISIBLE) {
            tvQuickChannelSelection.hideSearchEdit();
            return true;
        }

        if (isAnyQuickChannelSelectionActive()) {
            hideChannelsGreed();
            return true;
        }

        if (tvChannelInfoPresenter.getViewState() != TVChannelInfoState.ViewState.NORMAL) {
            // onLive returns the panel state to live; a visible panel then restarts its animation
            // with false.
            tvChannelInfoPresenter.onLive();
            if (tvChannelInfo.getVisibility() == View.VISIBLE)
                tvChannelInfo.startChannelInfoAnimation(false);
            return true;
        }

        if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.NORMAL && tvChannelInfo.getVisibility() == View.VISIBLE) {
            tvChannelInfo.setVisibility(View.INVISIBLE);
            return true;
        }

        //final exit from player
        finish();
        return false;
    }

    /**
     * Hides the info panel, shows the guide, selects the saved channel when one exists, and gives
     * the guide focus so it receives onKeyDown events.
     */
    private void showEpgChannelsGreed() {
        tvChannelInfo.setVisibility(View.GONE);
        epgChannelSelection.setVisibility(View.VISIBLE);

        Channel.SimpleChannelModel channel = UtilsCore.getCurrentChannelSimpleModel(TVActivity.this);
        if (channel != null)
            epgChannelSelection.selectChannel(channel.getId());
        epgChannelSelection.requestFocus();

    }

    /**
     * Before showing the grid, it restores the saved category if the switcher holds a different
     * one. A saved category missing from the grid makes it reload all categories instead.
     * Otherwise it loads that category's channels and selects the saved channel, from the
     * switcher's map or, failing that, from the database.
     */
    private void showTVChannelsGreed() {
        tvChannelInfo.setVisibility(View.GONE);
        tvQuickChannelSelection.setVisibility(View.VISIBLE);

        long categoryId = UtilsCore.getCurrentTVCategoryID(TVActivity.this);

        if (tvChannelSwitcherPresenter.getCurrentCategory().getId() != categoryId) {
            final Category lastCategory = tvQuickChannelSelection.getCategoryById(categoryId);
            tvChannelSwitcherPresenter.setCurrentCategory(lastCategory);
            if (lastCategory != null) {
                Log.d("lastSavedCategory ", "lastSavedCategory " + lastCategory.getName());
                tvPresenter.loadMediaItems(categoryId);
                tvQuickChannelSelection.setChooseCategory(lastCategory);
                Channel.SimpleChannelModel simpleChannelModel = UtilsCore.getCurrentChannelSimpleModel(TVActivity.this);
                TVChannel channel = tvChannelSwitcherPresenter.getChannelByID(simpleChannelModel.getId());
                if (channel != null) {
                    tvQuickChannelSelection.changeChannelSelection(channel);
                } else {
                    // Fallback when the switcher's map lacks the saved channel; only the first
                    // database row is used, and an empty result leaves the selection unchanged.
                    List<DBChannelModel> channels = DBChannelUtils.getChannels((AppTordanor) getApplicationContext(), simpleChannelModel.getId());
                    if (!channels.isEmpty()) {
                        DBChannelModel channelModel = channels.get(0);
                        Channel channelFromDb = channelModel.getChannel();
                        tvQuickChannelSelection.changeChannelSelection(channelFromDb);
                    }
                }
            } else {
                tvPresenter.loadCategories();
            }
        }

        // Posted to the grid's message queue so the page count and scroll run after the current
        // key handling, once the grid has been made visible.
        tvQuickChannelSelection.post(new Runnable() {
            @Override
            public void run() {
                tvQuickChannelSelection.refreshPageCount();
                tvQuickChannelSelection.scrollToSelectedChannel(true);
            }
        });
    }

    public boolean isPinCodLayoutVisible() {
        return pinCodeLayout != null && pinCodeLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Channel.SimpleChannelModel channel = UtilsCore.getCurrentChannelSimpleModel(TVActivity.this);
        long channelId = channel.getId();
        // The switcher starts from the saved channel each time the activity becomes visible.
        tvChannelSwitcherPresenter.setStartChannelId(channelId);
        // onStop closed the open interval; the next one starts now, so the time away is not counted.
        if (lastSwitchingTime != null)
            lastSwitchingTime = DateFormatUtils.getCurrentTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only when a media object has been set, so the first start before any channel
        // switch plays nothing.
        if (getTordanorVideo().getMediaObject() != null)
            getTordanorVideo().restartPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes and saves the open watched interval when the screen is no longer visible.
        refreshInDataBaseFromSharedPref();
    }

    /**
     * Credits the interval to the saved channel found in the switcher's map, or to the switcher's
     * current channel if that lookup fails. onChannelSwitch calls it before saving the new
     * channel, so the time goes to the channel being left.
     */
    private void refreshInDataBaseFromSharedPref() {
        Channel.SimpleChannelModel simpleChannelModel = UtilsCore.getCurrentChannelSimpleModel(TVActivity.this);
        TVChannel channel = tvChannelSwitcherPresenter.getChannelByID(simpleChannelModel.getId());
        if (channel == null)
            channel = tvChannelSwitcherPresenter.getCurrentChannel();
        refreshInDataBase(channel);
    }

    /**
     * If the interval began at T1 and this runs at T2, the pair T1 to T2 is saved and T2 becomes
     * the new start. With a null channel the interval is dropped, but the start still moves to T2.
     */
    private void refreshInDataBase(TVChannel channel) {
        Date currentTTime = DateFormatUtils.getCurrentTime();
        if (lastSwitchingTime != null && channel != null) {
            tvPresenter.saveWatchedChannel(channel, lastSwitchingTime, currentTTime);
        }
        lastSwitchingTime = currentTTime;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The TV presenter is torn down and the switcher released so neither calls back into a
        // destroyed activity.
        tvPresenter.onDestroy();
        tvChannelSwitcherPresenter.unbindView();
    }

    @Override
    public TVSwitchChannelKeyAndTouchDetector createUserActionDetector() {
        // Built from the application context and bound to the switcher in onCreate; onKeyUp
        // forwards keys to it.
        return new TVSwitchChannelKeyAndTouchDetectorImpl(getApplicationContext());
    }

    @Override
    public void onTypeChannelNumber(String enteredKey) {
        tvChannelInfo.startChannelInfoAnimation(true);
        if (tvChannelInfo != null) tvChannelInfo.setNumber(enteredKey);
    }

    @Override
    public void onShowChannelInfo(TVChannel channel, boolean withDescription) {
        onRefreshChannelInfo(channel, withDescription);
    }

    /**
     * The panel animation starts only when no grid is open, so a grid stays on top. The programme
     * list is marked for refresh when it is empty or UtilsCore finds no programmes for the next
     * hour. Catch-ups load only for live-rewind channels and are cleared for others.
     */
    @Override
    public void onRefreshChannelInfo(TVChannel channel, boolean withDescription) {
        // the info panel works on its own copy of the channel
        TVChannel channelCopy = TVChannel.getCopy(channel);
        if (!isAnyQuickChannelSelectionActive()) tvChannelInfo.startChannelInfoAnimation(true);
        if (tvChannelInfo != null) {
            tvChannelInfoPresenter.onChannelSet(channelCopy);
            if (channelCopy.getAllChildrenList() != null && !channelCopy.getAllChildrenList().isEmpty()) {
                tvChannelInfoPresenter.onProgrammesSet(channelCopy.getAllChildrenList());
                if (!UtilsCore.isNextHourProgrammesExist(channelCopy.getAllChildrenList()))
                    tvChannelInfo.needRefreshEpgList();
            } else {
                tvChannelInfo.needRefreshEpgList();
            }
            if (channelCopy.isLiveRewind()) {
                tvChannelInfoPresenter.loadCatchUpsForChannel(channelCopy);
                tvChannelInfo.needRefreshSmartCatchUps();
            } else {
                tvChannelInfoPresenter.setCatchUps(null);
            }
        }
    }

    public void playChannel(TVChannel channel) {
        // The player switches only when it has no media or the media id differs, so picking the
        // playing channel again does not restart it; switching also leaves smart catch-up mode.
        if (tvVideo.getMediaObject() == null || channel.getMediaId() != tvVideo.getMediaObject().getMediaId()) {
            tvVideo.onSmartCatchUpModeChange(false);
            tvVideo.switchOnMediaObject(channel);
        }
    }

    @Override
    public void onChannelSwitch(TVChannel channel) {
        Log.d("TordanorVideo", " onChannelSwitch " + channel.getName());
        refreshInDataBaseFromSharedPref();
        tvChannelInfoPresenter.setNormalState();
        playChannel(channel);
        UtilsCore.saveCurrentChannelSimpleModel(TVActivity.this, channel);
        UtilsCore.saveCurrentTVCategoryID(TVActivity.this, tvChannelSwitcherPresenter.getCurrentCategory());
        tvQuickChannelSelection.changeChannelSelection(channel);
    }

    @Override
    public void onClearTyping() {
        if (tvChannelInfo != null) tvChannelInfo.stopAnimationAndHide();
    }

    @Override
    public void showChannelTouchControl(TVChannel currentChannel) {

    }

    @Override
    public void categoriesLoaded(List<Category> categories) {
        Category lastCategory = tvQuickChannelSelection.categoriesLoaded(categories);
        if (lastCategory != null) {
            tvChannelSwitcherPresenter.setCurrentCategory(lastCategory);
            tvPresenter.loadMediaItems(lastCategory.getId());
        } else {
            tvChannelSwitcherPresenter.setCurrentCategory(null);
            UtilsCore.saveCurrentTVCategoryID(TVActivity.this, null);
            tvPresenter.loadMediaItems(0);
        }
    }

    @Override
    public void onEmptyResponse() {
        tvVideo.onShowShutter(true);
        tvVideo.onShowProgress(false);
    }

    @Override
    public void mediaObjectsLoaded(final List<TVChannel> channels, long from, long till) {
        long channelId = 0;
        TVChannel channel = tvChannelSwitcherPresenter.getCurrentChannel();
        if (channel != null) {
            channelId = channel.getId();
        } else {
            Channel.SimpleChannelModel simpleChannelModel = UtilsCore.getCurrentChannelSimpleModel(TVActivity.this);
            if (simpleChannelModel.getMediaId() != -1) channelId = simpleChannelModel.getMediaId();
        }
        int lastChannelPageToLoadEpg = epgChannelSelection.prepareGuide(channelSwitchListener, channels, from, till, channelId);
        ArrayList<Integer> pages = new ArrayList<>();
        pages.add(0);
        pages.add(lastChannelPageToLoadEpg);
        epgPresenter.startPagination(pages);
        if (showEpg) {
            showEpgChannelsGreed();
            showEpg = false;
        }
    }

    @Override
    public void epgForChannelLoaded(Map<String, List<Programme>> epgMap) {
        // The programmes are handed to the switcher, which refreshes its channels with them.
        tvChannelSwitcherPresenter.addEpgForChannelAndRefresh(epgMap);
    }

    /**
     * Tells the channel grid its data has arrived; called from the UI-thread block in the list
     * overload below.
     */
    public void mediaObjectsLoaded() {
        tvQuickChannelSelection.mediaObjectsLoaded();
    }

    @Override
    public void mediaObjectsLoaded(List<TVChannel> channels) {
        if (!firstBootFinished && tvChannelSwitcherPresenter.getCurrentCategory().getId() != 0 && UtilsCore.findElementById(channels, UtilsCore.getCurrentChannelSimpleModel(TVActivity.this).getId()) == null) {
            final Category allCategory = tvQuickChannelSelection.getCategoryById(0);
            UtilsCore.saveCurrentTVCategoryID(TVActivity.this, allCategory);
            tvChannelSwitcherPresenter.setCurrentCategory(allCategory);
            tvPresenter.loadMediaItems(0);
        } else {
            tvQuickChannelSelection.setChannelList(channels);
            tvChannelSwitcherPresenter.setChannelsMap(channels);

            ArrayList<Integer> pages = new ArrayList<>();
            pages.add(0);
            final TVChannelAdapter channelAdapter = (TVChannelAdapter) tvQuickChannelSelection.getChannelsAdapter();
            int positionAtAdapter = channelAdapter.getSelectedChannelPosition();
            final TVChannel channel = channelAdapter.getChannelByAdapterPosition(positionAtAdapter);
            // Page index uses the page size passed to TVPresenterImpl (40). Example: position 85
            // gives page 2, so pages 0 and 2 load. Positions 0–39 add page 0 twice.
            pages.add(positionAtAdapter / TVChannelAdapter.ITEMS_ON_PAGE);
            tvPresenter.startPagination((AppTordanor) getApplication(), pages);

            // runOnUiThread runs the block at once on the UI thread or posts it there otherwise,
            // so the view updates always happen on the UI thread. firstBootFinished is set only
            // after the first switch, so the switch runs exactly once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaObjectsLoaded();
                    if (!firstBootFinished) {
                        tvChannelSwitcherPresenter.switchOnCurrentChanel();
                    }
                    firstBootFinished = true;
                    tvQuickChannelSelection.fillProgrammes(channel);
                    tvQuickChannelSelection.refreshPageCount();
                    tvQuickChannelSelection.scrollToSelectedChannel(true);
                }
            });
        }
    }

    @Override
    public void onRealOffsetChanged(final long mils, final long millsFull) {
        if (tvChannelInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSmartCatchUpsActive()) {
                        long duration = tvVideo.getDuration();
                        long offset = tvVideo.getDuration() - tvVideo.getCurrentPosition();
                        tvChannelInfoPresenter.onRealOffsetChanged(offset, duration);
                    } else {
                        tvChannelInfoPresenter.onRealOffsetChanged(mils, millsFull);
                    }
                }
            });

        }
    }

    @Override
    public ProgrammeTime onNextProgram(long currentPosMills) {
        if (tvChannelInfo != null) {
            return tvChannelInfoPresenter.onNextProgram(currentPosMills);
        } else {
            return null;
        }
    }

    @Override
    public void onGetOutFromStartRewindBound(long limitBoundOffset) {
        if (tvChannelInfo != null) {
            tvChannelInfoPresenter.onGetOutFromStartRewindBound(limitBoundOffset);
        }
    }

    @Override
    public void onKeyboardHide() {
        if(tvQuickChannelSelection != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(tvQuickChannelSelection.getSearchEdit().getWindowToken(), 0);
        }
    }

    /**
     * True while either grid is visible; most key branches in onKeyUp are disabled in that case.
     */
    public boolean isAnyQuickChannelSelectionActive() {
        return tvQuickChannelSelection.getVisibility() == View.VISIBLE || epgChannelSelection.getVisibility() == View.VISIBLE;
    }

    public boolean isSmartCatchUpsActive() {
        // True only while the panel presenter is in the smart catch-up state; onKeyUp and
        // onRealOffsetChanged use it.
        return tvChannelInfo != null && tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP;
    }

    private void hideChannelsGreed() {
        // Both grids are hidden and lose focus, so keys fall back to the activity's own handling.
        tvQuickChannelSelection.setVisibility(View.GONE);
        tvQuickChannelSelection.clearFocus();
        epgChannelSelection.setVisibility(View.GONE);
        epgChannelSelection.clearFocus();
    }

    @Override
    public void onEmptyChannelsResponse() {
        // Only the channel grid is cleared; the EPG grid keeps any list it was given earlier.
        tvQuickChannelSelection.setCatchUpsChannels(null);
    }

    @Override
    public void onEmptyCatchUpsResponse(long channelId) {
    }

    @Override
    public void catchUpListPresenterCreate() {
        // Creates the presenter only once; later calls keep the existing one.
        if (catchUpListPresenter == null)
            catchUpListPresenter = new CatchUpListPresenterImpl((AppTordanor) getApplication(), this);
    }

    @Override
    public void setChannels(List<TVChannel> channelList) {
        // The same list is kept and shared with both grids.
        catchUpsChannels = channelList;
        tvQuickChannelSelection.setCatchUpsChannels(catchUpsChannels);
        epgChannelSelection.setCatchUpsChannels(catchUpsChannels);
    }

    @Override
    public void setCatchUps(HashMap<Date, ArrayList<CatchupHelper>> catchUpMap, long channelsId) {
    }
}
