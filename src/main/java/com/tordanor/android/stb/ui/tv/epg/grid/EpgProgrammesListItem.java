/*
 * Lays out one row's programmes for the current time block as weighted cells, so each cell's width
 * is the part of the block its programme covers. setProgrammes rebuilds the cells and sets the
 * block bounds; selectList and selectNextProgramme move selectedIndex, and refreshSelection
 * repaints the cells and reports the chosen programme to the owning EpgItem. Moving past either
 * end of the list does not wrap but asks the guide, through OnSelectedTimeChanged, for the
 * neighbouring block. programmes, selectedIndex and the child views stay in step because every
 * change goes through refreshSelection.
 */
package com.tordanor.android.stb.ui.tv.epg.grid;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.tv.epg.EpgGuide;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes of one EPG row inside the current time block, each as wide as its share of the
 * block. In the selected row one programme is selected; moving past either end of the block asks
 * the guide for the next or previous block.
 */
public class EpgProgrammesListItem extends LinearLayout {

    private static final int SELECTED_COLOR = 0xFF2196F3;
    private static final int PROGRAMME_COLOR = 0x40FFFFFF;
    private static final int PROGRAMME_MARGIN_PX = 2;

    public enum ProgrammesState {
        OK, LOCKED, LOADING
    }

    private EpgGuide.OnSelectedTimeChanged onSelectedTimeChanged;
    private EpgItem epgItem;

    /**
     * Start and end of the block shown; they clip programmes and weight cells and are the times
     * handed to the guide at the row's ends.
     */
    private long blockStart;
    private long blockEnd;
    private final List<Programme> programmes = new ArrayList<>();
    /**
     * Index into programmes; -1 when there is nothing to select.
     */
    private int selectedIndex = -1;
    /**
     * Only a selected row paints a highlight and reports a programme.
     */
    private boolean selected;

    public EpgProgrammesListItem(Context context) {
        super(context);
    }

    public EpgProgrammesListItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EpgProgrammesListItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelectedTimeChangedListener(EpgGuide.OnSelectedTimeChanged onSelectedTimeChanged) {
        this.onSelectedTimeChanged = onSelectedTimeChanged;
    }

    public void setEpgItem(EpgItem epgItem) {
        this.epgItem = epgItem;
    }

    /**
     * Shows the programmes that overlap the block starting at timeBlock; a LOCKED or LOADING row
     * shows only its state.
     */
    public void setProgrammes(long timeBlock, @Nullable List<Programme> programmeList, ProgrammesState state) {
        blockStart = timeBlock;
        // The block's end comes from getPeriod of its start, the same call the guide header uses.
        blockEnd = DateFormatUtils.getPeriod(timeBlock).second;
        programmes.clear();
        removeAllViews();

        if (state == ProgrammesState.OK && programmeList != null) {
            for (Programme programme : programmeList) {
                // Keeps programmes that overlap the block at all, so ones running across the start
                // or end show a clipped cell.
                if (programme.getStopTime() > blockStart && programme.getStartTime() < blockEnd)
                    programmes.add(programme);
            }
        }

        // LOADING and LOCKED show one message cell and leave programmes empty, so nothing in such
        // a row can be selected.
        if (state == ProgrammesState.LOADING) {
            addMessage(R.string.stb_epg_loading);
        } else if (state == ProgrammesState.LOCKED) {
            addMessage(R.string.stb_epg_locked);
        } else if (programmes.isEmpty()) {
            addMessage(R.string.none_elastic_resource);
        } else {
            for (Programme programme : programmes) {
                // Clips each programme to the block before weighting: in a block of 18:00–20:00, a
                // 17:30–18:30 show counts 30 minutes and an 18:30–20:30 show 90, so their cells
                // split the width 1:3.
                long from = Math.max(programme.getStartTime(), blockStart);
                long till = Math.min(programme.getStopTime(), blockEnd);
                TextView textView = createTextView(programme.getTitle() != null ? programme.getTitle() : getContext().getString(R.string.none_elastic_resource));
                // At least 1, so a programme touching the block for zero length still gets a cell
                // and cells stay aligned with programmes by index.
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, Math.max(till - from, 1));
                params.setMargins(PROGRAMME_MARGIN_PX, 0, PROGRAMME_MARGIN_PX, 0);
                addView(textView, params);
            }
        }
        // A shorter list pulls the selection to its last programme; an empty one gives -1.
        if (selectedIndex >= programmes.size())
            selectedIndex = programmes.size() - 1;
        refreshSelection();
    }

    private void addMessage(int stringId) {
        // A message fills the whole row on its own.
        addView(createTextView(getContext().getString(stringId)), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private TextView createTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(PROGRAMME_COLOR);
        return textView;
    }

    /**
     * Marks this row selected or not. A selected row selects the block's first programme when
     * selectFirst is set, otherwise the one on air (or the nearest end of the block).
     */
    public void selectList(boolean selected, boolean selectFirst) {
        this.selected = selected;
        if (selected) {
            // With selectFirst the block's start is used; otherwise now, clamped so it falls below
            // blockEnd, and a block in the past or future picks its end or start.
            long time = selectFirst ? blockStart : Math.min(Math.max(DateFormatUtils.getCurrentTimeMillis(), blockStart), blockEnd - 1);
            // Defaults to the first programme when none starts at or before the time.
            selectedIndex = programmes.isEmpty() ? -1 : 0;
            for (int i = 0; i < programmes.size(); i++) {
                // Stops at the programme running at that time; otherwise keeps the last one
                // started before it. For programmes 18:00–18:30 and 19:00–20:00 and a time of
                // 18:45, neither contains it and the first is chosen.
                if (programmes.get(i).getStartTime() <= time && time < programmes.get(i).getStopTime()) {
                    selectedIndex = i;
                    break;
                } else if (programmes.get(i).getStartTime() <= time) {
                    selectedIndex = i;
                }
            }
        }
        // Also runs when deselecting, so the highlight clears and the row reports null.
        refreshSelection();
    }

    /**
     * Moves the selection by direction (1 right, -1 left); past the block's ends the guide moves
     * to the next or previous block.
     */
    public void selectNextProgramme(int direction) {
        // Inside the list the move stays local; one step past either end becomes a block change.
        int next = selectedIndex + direction;
        if (next >= 0 && next < programmes.size()) {
            selectedIndex = next;
            refreshSelection();
        } else if (onSelectedTimeChanged != null) {
            // One millisecond past either end lies in the neighbouring block.
            onSelectedTimeChanged.onSelectedTimeChanged(direction > 0 ? blockEnd + 1 : blockStart - 1, direction > 0);
        }
    }

    @Nullable
    public Programme getSelectedProgramme() {
        return selected && selectedIndex >= 0 && selectedIndex < programmes.size() ? programmes.get(selectedIndex) : null;
    }

    private void refreshSelection() {
        // Bounded by both counts, because a message cell is a child with no programme behind it
        // and stays uncoloured.
        for (int i = 0; i < programmes.size() && i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(selected && i == selectedIndex ? SELECTED_COLOR : PROGRAMME_COLOR);
        }
        if (epgItem != null)
            epgItem.onProgrammeSelected(getSelectedProgramme());
    }
}
