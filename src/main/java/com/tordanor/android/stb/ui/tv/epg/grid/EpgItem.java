/*
 * Builds one guide row from a layout holding the channel cell, the programme strip and a details
 * line. Focus drives it: when the row gains or loses focus it tells the strip to select or
 * deselect, and the strip reports its selected programme back through onProgrammeSelected, which
 * fills the details line. expandIfNecessary then shows or hides that line and the highlight, so
 * the focused row grows while the others stay compact.
 */
package com.tordanor.android.stb.ui.tv.epg.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;

/**
 * One EPG row: the channel cell and the programme strip; the selected (focused) row expands to
 * show the selected programme's time and title.
 */
public class EpgItem extends LinearLayout {

    /**
     * Background of the focused row; unfocused rows are transparent.
     */
    private static final int SELECTED_ROW_COLOR = 0x40FFFFFF;

    private EpgChannelLayout epgChannelLayout;
    private EpgProgrammesListItem epgProgrammesListItem;
    private TextView selectedProgrammeDetails;

    public EpgItem(Context context) {
        super(context);
        init();
    }

    public EpgItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpgItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The row inflates its own content into itself, so EpgChannelLayout's onFinishInflate has run
     * by the time the lookups below happen.
     */
    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.stb_epg_item_content, this);
        epgChannelLayout = (EpgChannelLayout) findViewById(R.id.epg_channel_layout);
        epgProgrammesListItem = (EpgProgrammesListItem) findViewById(R.id.epg_programmes_list);
        selectedProgrammeDetails = (TextView) findViewById(R.id.epg_selected_programme_details);
    }

    public EpgProgrammesListItem getEpgProgrammesListItem() {
        return epgProgrammesListItem;
    }

    public EpgChannelLayout getEpgChannelLayout() {
        return epgChannelLayout;
    }

    /**
     * A selected row shows the details line and a highlighted background.
     */
    public void expandIfNecessary(boolean selected) {
        selectedProgrammeDetails.setVisibility(selected ? VISIBLE : GONE);
        setBackgroundColor(selected ? SELECTED_ROW_COLOR : Color.TRANSPARENT);
    }

    /**
     * Called by the programme strip after every selection change; null comes from an unselected
     * row or one without programmes and blanks the line.
     */
    void onProgrammeSelected(@Nullable Programme programme) {
        if (programme != null) {
            // A programme without a title shows the same fallback text the strip uses for its
            // cells.
            selectedProgrammeDetails.setText(getContext().getString(R.string.stb_tv_info_dlr_item,
                    DateFormatUtils.formProgrammeTimeString(getContext().getApplicationContext(), programme),
                    programme.getTitle() != null ? programme.getTitle() : getContext().getString(R.string.none_elastic_resource)));
        } else {
            selectedProgrammeDetails.setText("");
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Rows keep their holders while focus moves up and down, so selection follows focus here.
        epgProgrammesListItem.selectList(gainFocus, false);
        expandIfNecessary(gainFocus);
    }
}
