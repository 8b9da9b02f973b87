/*
 * A FrameLayout that draws the TV channel banner: channel name, number and logo, the selected
 * programme with a progress bar and a time hint over it, the next programme, a rewind programme
 * list and a playback speed label. A presenter drives it: render lays out a whole
 * TVChannelInfoModel through the private render helpers, renderOffset moves the progress bar and
 * hint as playback advances, and renderSelection repaints list selection. Media keys reaching
 * onKeyUp become presenter calls. Auto-hide works through a posted runnable that starts a
 * ViewPropertyAnimator sliding the view down by the display height, after which the listener makes
 * it INVISIBLE; show and the cancel methods undo pending hides. setPresenter must be called before
 * render, key handling or the animation runnables, since they use the presenter without a null
 * check.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.OrderType;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.media.TordanorVideo;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoModel;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoState;
import com.tordanor.android.stb.ui.tv.channelinfo.presenter.TVChannelInfoPresenter;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class TVChannelInfoViewLayout extends FrameLayout implements TVChannelInfoView, TordanorVideo.VideoListener {

    public static final int HORISONTAL_CATCHUPS_SPACING = 1;
    public static final int JUMP_PERIOD_TO_CATCHUP = 60000;
    /**
     * 720000 ms is 12 minutes, the wait in needRefreshSmartCatchUps before the presenter is asked
     * for new catch-ups.
     */
    public static final int SMART_CATCHUPS_REFRESH_DELAY_MILLIS = 720000;


    /**
     * With isPost the hide runnable waits these 8000 ms, then the animator adds its own 4000 ms
     * start delay and runs for 400 ms, so the banner starts sliding about 12 s after the call.
     */
    public static final int CHANNEL_INFO_ANIMATION_POST_START_DELAY = 8000;
    private static final int CHANNEL_INFO_ANIMATION_START_DELAY = 4000;
    private static final int CHANNEL_INFO_ANIMATION_DURATION = 400;
    /**
     * Set once in initComponent from the display size; it stays 0 if no size was returned, and
     * then the hide animation moves nothing but still ends by making the view INVISIBLE.
     */
    private int displayHeight;

    /**
     * Text shown in place of a null programme title.
     */
    private String noneName;

    private TextView channelNameTv;
    private TextView channelNumberTv;
    private View tvLayoutNext;

    /**
     * The layout may not contain this view, so every use checks for null.
     */
    @Nullable
    private View liveRewindIndicator;
    private ImageView icon;

    private TextView currProgrammeTv;
    private TextView currProgrammeStartTv;
    private TextView currProgrammeStopTv;
    private TextView programmeNextTv;
    private TextView timeNextTv;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;

    private RecyclerView programmesListDLRLayout;
    private TVChannelInfoDLRAdapter tvChannelInfoDLRAdapter;
    private TVChannelInfoPresenter tvChannelInfoPresenter;
    private TVChannelInfoViewControlPanel dlrButtonsPanel;
    /**
     * Animator started by mAnimateYRunnable, kept so cancelTvChannelInfoHideAnimation can stop it.
     */
    private ViewPropertyAnimator viewPropertyAnimator;

    private TextView tvLiveRewindLabel;
    private TextView tvSmartCatchupLabel;

    /**
     * Fixed three-row list (now, next, second) shown instead of the RecyclerView when the model
     * has no catch-ups.
     */
    private View rewindEpgProgrammesView;
    private TVChannelInfoDLRItem rewindEpgItemNow;
    private TVChannelInfoDLRItem rewindEpgItemNext;
    private TVChannelInfoDLRItem rewindEpgItemSecond;

    /**
     * Container of the time hint; renderRewindHint moves it horizontally over the progress bar.
     */
    private View currentRewindHintContainer;
    private TextView currentRewindHint;
    private TextView currentSpeedRewindValue;

    Runnable scrollDLRListToLastPosition = new Runnable() {
        @Override
        public void run() {
            // The count check keeps an empty list from being scrolled to position -1.
            if (tvChannelInfoDLRAdapter.getItemCount() > 0)
                programmesListDLRLayout.scrollToPosition(tvChannelInfoDLRAdapter.getItemCount() - 1);
        }
    };


    private final Runnable mAnimateYRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("anim", "run amination attempt");
            // The freeze flag is read when the runnable runs, not when it was posted; while frozen
            // nothing is scheduled and the banner stays until startChannelInfoAnimation posts the
            // runnable again.
            if (!tvChannelInfoPresenter.isAnimationFrozen()) {
                viewPropertyAnimator = animate().setDuration(CHANNEL_INFO_ANIMATION_DURATION)
                        .setStartDelay(CHANNEL_INFO_ANIMATION_START_DELAY)
                        .translationY(displayHeight)
                        .setListener(onAnimationTVChannelInfoHideListener);
            }
        }
    };

    private final Animator.AnimatorListener onAnimationTVChannelInfoHideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // This runs after the 4000 ms start delay, so the freeze flag is checked a second
            // time. cancel() also leads to onAnimationEnd, which sets INVISIBLE; show() comes
            // after it so the banner ends up visible with its translation reset.
            if (tvChannelInfoPresenter.isAnimationFrozen()) {
                animation.cancel();
                show();
                Log.d("anim", "On start and frozen");
            }
            Log.d("anim", "On start");
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Log.d("anim", "onAnimationEnd ");
            // INVISIBLE keeps the layout space; the translation stays at displayHeight until
            // makeInfoVisible resets it.
            setVisibility(INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            Log.d("anim", "On cancel");
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            Log.d("anim", "On repeat");
        }
    };


    /**
     * Every constructor ends in initComponent, so the child views exist however this view is
     * created.
     */
    public TVChannelInfoViewLayout(@NonNull Context context) {
        super(context);
        initComponent();
    }

    public TVChannelInfoViewLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public TVChannelInfoViewLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent();
    }

    @SuppressLint("RestrictedApi")
    private void initComponent() {
        noneName = getContext().getString(R.string.none_elastic_resource);
        LayoutInflater.from(getContext()).inflate(R.layout.stb_tv_channel_info_layout, this);
        channelNameTv = (TextView) findViewById(R.id.tv_channel_info_name);
        channelNumberTv = (TextView) findViewById(R.id.tv_channel_info_number);
        liveRewindIndicator = findViewById(R.id.tv_channel_info_liverewind_indicator);
        tvLayoutNext = findViewById(R.id.tv_channel_info_layout_next);

        currProgrammeTv = (TextView) findViewById(R.id.tv_channel_info_curr_programme);
        currProgrammeStartTv = (TextView) findViewById(R.id.tv_channel_info_progress_start);
        currProgrammeStopTv = (TextView) findViewById(R.id.tv_channel_info_progress_stop);
        progressBar = (ProgressBar) findViewById(R.id.tv_channel_info_progress_bar);

        programmeNextTv = (TextView) findViewById(R.id.tv_channel_info_next_program_name1);
        timeNextTv = (TextView) findViewById(R.id.tv_channel_info_next_program_time1);

        progressLayout = (LinearLayout) findViewById(R.id.tv_channel_info_progress_layout);
        icon = (ImageView) findViewById(R.id.tv_channel_info_icon);

        dlrButtonsPanel = (TVChannelInfoViewControlPanel) findViewById(R.id.tv_channel_info_dlr_panel_layout);

        Drawable dividerDrawable;
        // Context.getDrawable(int) exists from API 21; older platforms use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dividerDrawable = getContext().getDrawable(R.drawable.stb_tv_info_dlr_list_divider);
        } else {
            dividerDrawable = getContext().getResources().getDrawable(R.drawable.stb_tv_info_dlr_list_divider);
        }

        programmesListDLRLayout = (RecyclerView) findViewById(R.id.tv_channel_info_dlr_programme_list_layout);
        TVChannelInfoDLRLayoutManager layoutManager = new TVChannelInfoDLRLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(programmesListDLRLayout.getContext(), layoutManager.getOrientation());
        // With a null drawable the decoration keeps its default divider.
        if (dividerDrawable != null)
            dividerItemDecoration.setDrawable(dividerDrawable);

        programmesListDLRLayout.addItemDecoration(dividerItemDecoration);
        tvChannelInfoDLRAdapter = new TVChannelInfoDLRAdapter(getContext());

        programmesListDLRLayout.setLayoutManager(layoutManager);
        programmesListDLRLayout.setHasFixedSize(true);
        programmesListDLRLayout.setAdapter(tvChannelInfoDLRAdapter);
        // The list takes no key focus, so the buttons panel keeps it.
        programmesListDLRLayout.setFocusable(false);
        programmesListDLRLayout.setFocusableInTouchMode(false);

        tvLiveRewindLabel = (TextView) findViewById(R.id.tv_channel_info_liverewind_label);
        tvSmartCatchupLabel = (TextView) findViewById(R.id.tv_channel_info_smart_catchup_label);

        currentRewindHint = (TextView) findViewById(R.id.stb_tv_info_current_rewind_offset_hint);
        currentRewindHintContainer = findViewById(R.id.stb_tv_info_current_rewind_offset_container);

        currentSpeedRewindValue = (TextView) findViewById(R.id.tv_channel_info_catchup_rewind_speed);

        rewindEpgProgrammesView = findViewById(R.id.tv_channel_info_liverewind_epg_list_layout);
        rewindEpgItemNow = (TVChannelInfoDLRItem) findViewById(R.id.tv_channel_info_liverewind_epg_item_now);
        rewindEpgItemNext = (TVChannelInfoDLRItem) findViewById(R.id.tv_channel_info_liverewind_epg_item_next);
        rewindEpgItemSecond = (TVChannelInfoDLRItem) findViewById(R.id.tv_channel_info_liverewind_epg_item_second);

        Point displaySize = UtilsCore.getDisplaySize(getContext());
        if (displaySize != null) displayHeight = displaySize.y;
    }

    @Override
    public void scrollToLastPosition() {
        // Posting delays the scroll until pending work on the UI thread, such as adapter changes,
        // has run.
        programmesListDLRLayout.post(scrollDLRListToLastPosition);
    }


    /**
     * Gives the same presenter to the adapter and to the buttons panel as their listener.
     */
    public void setPresenter(TVChannelInfoPresenter tvChannelInfoPresenter) {
        this.tvChannelInfoPresenter = tvChannelInfoPresenter;
        tvChannelInfoDLRAdapter.setPresenterAndListener(tvChannelInfoPresenter);
        dlrButtonsPanel.setRewindControlListener(tvChannelInfoPresenter);
    }

    @Override
    public void render(@NonNull TVChannelInfoModel channelInfoModel) {
        //render new data
        Log.d("Offset", " render " + channelInfoModel.getProgrammeNow());
        // Without a channel nothing is updated and the views keep their old content.
        // renderSpeedMode runs on each render, so every render outside speed mode restarts the
        // auto-hide timer.
        if (channelInfoModel.getChannel() != null) {
            renderCurrChannel(channelInfoModel.getChannel());
            renderSelectedProgrammeViews(channelInfoModel);
            renderNextProgrammeViews(channelInfoModel);
            renderDLR(channelInfoModel);
            renderDLRLabels(channelInfoModel);
            renderSpeedMode(channelInfoModel);
            dlrButtonsPanel.render(channelInfoModel);
        }
    }


    private void renderCurrChannel(TVChannel channel) {
        channelNameTv.setText(channel.getName());
        // Only channels with the Default order type show their number; otherwise five spaces are
        // set in its place.
        if (channel.getOrderType() == OrderType.Default)
            channelNumberTv.setText(String.valueOf(channel.getChannelNumber()));
        else
            channelNumberTv.setText("     ");
        if (liveRewindIndicator != null)
            liveRewindIndicator.setVisibility(channel.isLiveRewind() && TVChannelInfoState.ViewState.NORMAL.equals(tvChannelInfoPresenter.getChannelInfoState().getViewState()) ? VISIBLE : GONE);
        // A null logo URL hides the icon and clears it, so a previous channel's logo is not left
        // behind.
        if (channel.getBigLogoUrl() != null) {
            icon.setVisibility(VISIBLE);
            Picasso.with(getContext()).load(channel.getBigLogoUrl()).into(icon);
        } else {
            icon.setVisibility(INVISIBLE);
            icon.setImageDrawable(null);
        }
    }

    /**
     * Progress is taken from the wall clock. Example: start 20:00, stop 21:00, now 20:15 gives len
     * 3,600,000 ms and elapsed 900,000 ms, a quarter of the bar. elapsed can fall below 0 or above
     * len if the programme is not on air now.
     */
    private void renderLiveProgrammeViews(TVChannelInfoModel channelInfoModel, @NonNull Programme currProgramme) {
        Log.d("renderCurr", " currProgrammeTv " + currProgramme);
        currProgrammeTv.setText(currProgramme.getTitle() != null ? currProgramme.getTitle() : noneName);

        Date start = new Date(currProgramme.getStart().getTime());
        Date stop = new Date(currProgramme.getStop().getTime());

        currProgrammeStartTv.setText(DateFormatUtils.formCurrProgrammeDateString(getContext().getApplicationContext(), start));
        currProgrammeStopTv.setText(DateFormatUtils.formCurrProgrammeDateString(getContext().getApplicationContext(), stop));

        // The progress row is hidden only when the channel has no live rewind, no catch-up exists
        // and the model reports isFakeList.
        boolean noneVisible = !channelInfoModel.getChannel().isLiveRewind()
                && !channelInfoModel.isCatchUpExists()
                && channelInfoModel.isFakeList();
        progressLayout.setVisibility(noneVisible ? INVISIBLE : VISIBLE);

        long len = stop.getTime() - start.getTime();
        long elapsed = System.currentTimeMillis() - start.getTime();

        Log.d("Offset", " renderSelectedProgrammeViews " + currProgramme + " elapsed " + elapsed + " len " + len);

        if (progressBar.getMax() != len)
            progressBar.setMax((int) len);

        progressBar.setProgress((int) elapsed);

        // Outside NORMAL the hint is placed at elapsed only if it is not already visible, so a
        // hint placed by renderOffset is not moved; in NORMAL it is hidden.
        if (channelInfoModel.getViewState() != TVChannelInfoState.ViewState.NORMAL && currentRewindHintContainer.getVisibility() != VISIBLE)
            renderRewindHint(true, 0, elapsed, len);
        else if (channelInfoModel.getViewState() == TVChannelInfoState.ViewState.NORMAL) {
            currentRewindHintContainer.setVisibility(INVISIBLE);
        }
    }

    private void renderCatchUpProgrammeViews(TVChannelInfoModel channelInfoModel, @NonNull CatchupHelper currProgramme) {
        // Catch-up path: the start and stop labels and the progress value are not written here.
        // Only the max is set, and the hint, if placed, sits at the bar's left end because elapsed
        // is 0.
        currProgrammeTv.setText(currProgramme.getTitle() != null ? currProgramme.getTitle() : noneName);

        Date start = new Date(currProgramme.getBegin());
        Date stop = new Date(currProgramme.getEnd());

        boolean noneVisible = !channelInfoModel.getChannel().isLiveRewind()
                && !channelInfoModel.isCatchUpExists()
                && channelInfoModel.isFakeList();
        progressLayout.setVisibility(noneVisible ? INVISIBLE : VISIBLE);

        long len = stop.getTime() - start.getTime();
        long elapsed = 0;

        Log.d("Offset", " renderSelectedProgrammeViews " + currProgramme + " elapsed " + elapsed + " len " + len);

        if (progressBar.getMax() != len)
            progressBar.setMax((int) len);

        if (channelInfoModel.getViewState() != TVChannelInfoState.ViewState.NORMAL && currentRewindHintContainer.getVisibility() != VISIBLE)
            renderRewindHint(true, 0, elapsed, len);
    }

    private void renderSelectedProgrammeViews(TVChannelInfoModel channelInfoModel) {
        // In SMARTCARTCHUP the selected item may be a CatchupHelper or a Programme; any other type
        // hides the progress row, and a null selection leaves the views unchanged. Other states
        // use the programme now on air.
        if (channelInfoModel.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP) {
            ProgrammeType currProgramme = channelInfoModel.getSelectedProgramme();
            if (currProgramme != null) {
                if (currProgramme instanceof CatchupHelper) {
                    renderCatchUpProgrammeViews(channelInfoModel, (CatchupHelper) currProgramme);
                } else if (currProgramme instanceof Programme) {
                    renderLiveProgrammeViews(channelInfoModel, (Programme) currProgramme);
                } else {
                    progressLayout.setVisibility(INVISIBLE);
                }
            }
        } else {
            //render currProgramme
            Programme currProgramme = channelInfoModel.getProgrammeNow();
            if (currProgramme != null) {
                renderLiveProgrammeViews(channelInfoModel, currProgramme);
            } else {
                progressLayout.setVisibility(INVISIBLE);
            }
        }
    }

    private void renderNextProgrammeViews(TVChannelInfoModel channelInfoModel) {
        // The next-programme row is shown only in NORMAL state and only when a next programme
        // exists.
        if (channelInfoModel.getViewState() == TVChannelInfoState.ViewState.NORMAL && channelInfoModel.getProgrammeNext() != null) {
            Programme nextProgramme = channelInfoModel.getProgrammeNext();
            boolean noneVisible = !channelInfoModel.getChannel().isLiveRewind()
                    && !channelInfoModel.isCatchUpExists()
                    && channelInfoModel.isFakeList();
            tvLayoutNext.setVisibility(noneVisible ? INVISIBLE : VISIBLE);
            programmeNextTv.setText(nextProgramme.getTitle() != null ? nextProgramme.getTitle() : noneName);
            timeNextTv.setText(DateFormatUtils.formProgrammeTimeString(getContext().getApplicationContext(), nextProgramme));
        } else {
            tvLayoutNext.setVisibility(INVISIBLE);
        }

    }

    private void renderDLR(TVChannelInfoModel channelInfoModel) {
        TVChannelInfoState.ViewState state = channelInfoModel.getViewState();

        // With catch-ups the RecyclerView is used; without them the three fixed rows are used.
        // Either list is GONE in NORMAL state, and the adapter is refreshed in both branches.
        if (channelInfoModel.isCatchUpExists()) {
            programmesListDLRLayout.setVisibility(state == TVChannelInfoState.ViewState.NORMAL ? GONE : VISIBLE);
            rewindEpgProgrammesView.setVisibility(GONE);

            tvChannelInfoDLRAdapter.refreshProgrammeTypeList();
        } else {
            rewindEpgProgrammesView.setVisibility(state == TVChannelInfoState.ViewState.NORMAL ? GONE : VISIBLE);
            programmesListDLRLayout.setVisibility(GONE);

            renderRewindItemProgrammeTextView(rewindEpgItemNow, channelInfoModel.getProgrammeNow());
            renderRewindItemProgrammeTextView(rewindEpgItemNext, channelInfoModel.getProgrammeNext());
            renderRewindItemProgrammeTextView(rewindEpgItemSecond, channelInfoModel.getProgrammeSecond());

            tvChannelInfoDLRAdapter.refreshProgrammeTypeList();
        }
    }

    private void renderRewindItemProgrammeTextView(TVChannelInfoDLRItem textView, @Nullable Programme programme) {
        // A null programme makes the row GONE so the remaining rows close up.
        if (programme != null) {
            textView.setProgrammeType(this.getContext(), programme);
            textView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }
    }

    private void renderSpeedMode(TVChannelInfoModel channelInfoModel) {
        // In speed mode show() drops any pending hide so the banner stays up while seeking;
        // leaving speed mode clears the text and schedules the delayed hide.
        if (channelInfoModel.getSpeedMode().equals(TVChannelInfoState.SpeedMode.SPEED_MODE)) {
            show();
            currentSpeedRewindValue.setVisibility(VISIBLE);
            currentSpeedRewindValue.setText(channelInfoModel.getSpeedText());
        } else {
            currentSpeedRewindValue.setVisibility(INVISIBLE);
            currentSpeedRewindValue.setText("");
            startChannelInfoAnimation(true);
        }
    }

    private void renderDLRLabels(TVChannelInfoModel channelInfoModel) {
        // The live rewind label is only hidden here; in LIVEREWIND renderOffset decides whether it
        // shows.
        if (channelInfoModel.getViewState() != TVChannelInfoState.ViewState.LIVEREWIND) {
            tvLiveRewindLabel.setVisibility(GONE);
        }

        if (channelInfoModel.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP) {
            tvSmartCatchupLabel.setVisibility(VISIBLE);
        } else {
            tvSmartCatchupLabel.setVisibility(GONE);
        }
    }

    public void renderRewindHint(boolean isVisible, long rewindOffset, float fromStartVal, float fullVal) {
        // Hint text: in SMARTCARTCHUP the time from the start, else a positive rewind offset, else
        // the current clock time. Position: bar x plus width times fromStartVal/fullVal, then
        // centred. Example: bar at x 100, width 800, fraction 0.25 gives 300; a container 121 px
        // wide gives 300 - 60 = 240 (integer halving).
        if (isVisible) {
            String offset;
            if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP) {
                offset = DateFormatUtils.formProgrammeTimeString((long) fromStartVal);
            } else if (rewindOffset > 0) {
                offset = DateFormatUtils.formRewindOffsetTimeString(rewindOffset, getContext());
            } else {
                offset = DateFormatUtils.formCurrProgrammeDateString(getContext().getApplicationContext(), new Date());
            }

            currentRewindHint.setText(offset);

            float x = progressBar.getX() + (progressBar.getWidth() * (fromStartVal / fullVal));
            currentRewindHintContainer.setX(x - (currentRewindHintContainer.getWidth() / 2));
            currentRewindHintContainer.setVisibility(VISIBLE);
            Log.d("progbug", " setX " + (x - (currentRewindHintContainer.getWidth() / 2)));
        } else {
            currentRewindHintContainer.setVisibility(INVISIBLE);
        }
    }


    @Override
    public void renderOffset(TVChannelInfoState.OffsetData offsetData) {
        // Called with playback positions; the bar is updated first, then the hint and labels for
        // the presenter's current state. States not listed only update the bar.
        progressBar.setSecondaryProgress((int) offsetData.getProgressSecondaryValue());
        if (progressBar.getMax() != (int) offsetData.getMaxValue())
            progressBar.setMax((int) offsetData.getMaxValue());

        progressBar.setProgress((int) offsetData.getProgressValue());

        switch (tvChannelInfoPresenter.getViewState()) {
            case NORMAL:
                renderRewindHint(offsetData.isHintVisibility(), offsetData.getRewindOffset(), offsetData.getProgressValue(), offsetData.getFullValue());
                break;
            case LIVEREWIND:
                // The live rewind label shows only while the secondary progress is above 0, and
                // the hint follows the rewind position, not the main progress.
                tvLiveRewindLabel.setVisibility(offsetData.getProgressSecondaryValue() > 0 ? VISIBLE : GONE);
                renderRewindHint(offsetData.isHintVisibility(), offsetData.getRewindOffset(), offsetData.getRewindProgress(), offsetData.getFullValue());
                break;
            case SMARTCARTCHUP:
                tvSmartCatchupLabel.setVisibility(VISIBLE);
                renderRewindHint(offsetData.isHintVisibility(), offsetData.getRewindOffset(), offsetData.getProgressValue(), offsetData.getFullValue());
                // In smart catch-up the start and stop labels become the elapsed and total
                // durations, not clock times.
                currProgrammeStartTv.setText(DateFormatUtils.formProgrammeTimeString(offsetData.getProgressValue()));
                currProgrammeStopTv.setText(DateFormatUtils.formProgrammeTimeString(offsetData.getFullValue()));
                break;
        }
    }

    @Override
    public void renderSelection(TVChannelInfoModel channelInfoModel, int prevSeleted) {
        // Both the previous and the new rows are redrawn so the old highlight is removed; indices
        // outside the adapter range, such as -1 for no previous selection, are skipped.
        renderSelectedProgrammeViews(channelInfoModel);
        //refresh selection
        if (prevSeleted >= 0 && prevSeleted < tvChannelInfoDLRAdapter.getItemCount())
            tvChannelInfoDLRAdapter.notifyItemChanged(prevSeleted);
        if (channelInfoModel.getSelectedProgrammeIndex() >= 0 && channelInfoModel.getSelectedProgrammeIndex() < tvChannelInfoDLRAdapter.getItemCount()) {
            tvChannelInfoDLRAdapter.notifyItemChanged(channelInfoModel.getSelectedProgrammeIndex());
            programmesListDLRLayout.scrollToPosition(channelInfoModel.getSelectedProgrammeIndex());
        }
    }

    /**
     * Undoes the translation left by a finished hide animation before showing.
     */
    public void makeInfoVisible() {
        Log.d("anim", "makeInfoVisible ");
        setTranslationY(0);
        setVisibility(VISIBLE);
    }

    /**
     * Drops a hide still waiting to be posted; an animation already started is not stopped here.
     */
    public void show() {
        Log.d("anim", "show ");
        removeCallbacks(mAnimateYRunnable);
        makeInfoVisible();
    }

    /**
     * Nulling the animator makes a second call do nothing beyond removing callbacks.
     */
    public void cancelTvChannelInfoHideAnimation() {
        Log.d("anim", "cancelTvChannelInfoHideAnimation ");
        removeCallbacks(mAnimateYRunnable);
        if (viewPropertyAnimator != null) {
            // Without its listener the cancel does not reach onAnimationEnd, so the panel stays shown.
            viewPropertyAnimator.setListener(null);
            viewPropertyAnimator.cancel();
            viewPropertyAnimator = null;
        }
    }

    @Override
    public void startChannelInfoAnimation(boolean isPost) {
        // When the banner is hidden, the list is first scrolled to the presenter's selected index
        // so it reappears at the selection.
        if (getVisibility() != VISIBLE && tvChannelInfoPresenter != null) {
            programmesListDLRLayout.scrollToPosition(tvChannelInfoPresenter.getChannelInfoState().getSelectedProgrammeIndex());
        }
        // show() removes any earlier pending runnable, so only one hide is queued. isPost false
        // posts it for the next loop, leaving just the 4000 ms animator delay.
        show();
        if (isPost) {
            Log.d("anim", "postDelayed ");
            postDelayed(mAnimateYRunnable, CHANNEL_INFO_ANIMATION_POST_START_DELAY);
        } else {
            Log.d("anim", "post ");
            post(mAnimateYRunnable);
        }
    }

    /**
     * GONE frees the layout space, unlike the INVISIBLE set when the animation ends.
     */
    public void stopAnimationAndHide() {
        Log.d("anim", "stopAnimationAndHide ");
        removeCallbacks(mAnimateYRunnable);
        setVisibility(GONE);
    }

    @Override
    public void needRefreshSmartCatchUps() {
        // Only live-rewind channels refresh. The adapter is notified on the next UI loop and the
        // presenter is asked for new catch-ups after 12 minutes; each call queues its own delayed
        // request.
        TVChannel channel = tvChannelInfoPresenter.getChannel();
        if (channel != null && channel.isLiveRewind()) {
            post(new Runnable() {
                @Override
                public void run() {
                    tvChannelInfoDLRAdapter.notifyDataSetChanged();
                }
            });
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvChannelInfoPresenter.onNewCatchUpsNeeded();
                }
            }, SMART_CATCHUPS_REFRESH_DELAY_MILLIS);
        }
    }

    @Override
    public void needRefreshEpgList() {
        tvChannelInfoPresenter.onNewEpgNeeded();
    }

    @Override
    public void requestFocusOnDLRButtonsPanel() {
        dlrButtonsPanel.requestFocus();
    }

    @Override
    public void refreshViewRunnable(TVChannelInfoModel channelInfoModel) {
        // post moves the render onto the UI thread, so callers on other threads can use it.
        post(new Runnable() {
            @Override
            public void run() {
                render(channelInfoModel);
            }
        });
    }


    /**
     * TordanorVideo.VideoListener implementation
     */

    @Override
    public void onStartVideo() {

    }

    @Override
    public void onPauseVideo() {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onEnded() {
        // When playback ends during smart catch-up, the presenter moves on to the next programme.
        if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP)
            tvChannelInfoPresenter.selectNextProgramme();
    }

    @Override
    public void onStopVideo() {

    }

    @Override
    public void onSwitch() {

    }

    @Override
    public void onError() {

    }


    /**
     * Asks the presenter to return to live playback; reached through the TV key.
     */
    private void live() {
        tvChannelInfoPresenter.onLive();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // media keys handled here are consumed, the rest go further
        return liveRewindsButtonPressHandling(keyCode) || super.onKeyUp(keyCode, event);
    }

    /**
     * Keys are handled only when there is no channel or the channel has live rewind; otherwise
     * false is returned and onKeyUp passes the key to the superclass. Each listed key is consumed
     * even if nothing is done with it in the current state.
     */
    public boolean liveRewindsButtonPressHandling(int keyCode) {
        boolean handled = false;
        if (tvChannelInfoPresenter.getChannel() == null || tvChannelInfoPresenter.getChannel().isLiveRewind()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    // From NORMAL, fast forward first enters the DLR state and moves focus to the
                    // buttons panel, then reports the press.
                    if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.NORMAL) {
                        tvChannelInfoPresenter.setDLRState();
                        requestFocusOnDLRButtonsPanel();
                    }
                    tvChannelInfoPresenter.pressedForwardBtn();
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_REWIND: {
                    if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.NORMAL) {
                        tvChannelInfoPresenter.setDLRState();
                        requestFocusOnDLRButtonsPanel();
                    }
                    tvChannelInfoPresenter.pressedRewindBtn();
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    tvChannelInfoPresenter.selectNextProgramme();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    tvChannelInfoPresenter.selectPrevProgramme();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Play acts only outside NORMAL.
                    if (tvChannelInfoPresenter.getViewState() != TVChannelInfoState.ViewState.NORMAL)
                        tvChannelInfoPresenter.pressedPlayBtn();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pause acts only in smart catch-up.
                    if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP)
                        tvChannelInfoPresenter.pressedPauseBtn();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    // Live rewind has no pause here, so play-pause resumes; smart catch-up toggles
                    // on the presenter's paused flag; in NORMAL nothing happens.
                    if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.LIVEREWIND) {
                        tvChannelInfoPresenter.pressedPlayBtn();
                    } else if (tvChannelInfoPresenter.getViewState() == TVChannelInfoState.ViewState.SMARTCARTCHUP) {
                        if (tvChannelInfoPresenter.isPaused())
                            tvChannelInfoPresenter.pressedPlayBtn();
                        else
                            tvChannelInfoPresenter.pressedPauseBtn();
                    }
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_TV: {
                    live();
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Pads a typed channel number to four characters with underscores: "7" becomes "7___" and ""
     * becomes "____"; four or more characters are set unchanged.
     */
    public void setNumber(String text) {
        if (text.length() == 0)
            text = text + "____";
        else if (text.length() == 1)
            text = text + "___";
        else if (text.length() == 2)
            text = text + "__";
        else if (text.length() == 3)
            text = text + "_";

        channelNumberTv.setText(text);
    }


}
