/*
 * Holds the data for a channel info bar: the channel's full programme list, its catch-up entries,
 * and a shown window of the current programme plus up to two that follow. Catch-ups and shown
 * programmes share one index space: 0 to catch-ups − 1 are catch-ups, and the shown programmes
 * come after them. setChannel resets everything and rebuilds from the channel's children.
 * setProgrammes substitutes hourly placeholders for an empty list. formProgrammeTypesList
 * recomputes the window for a given time. selectedProgrammeIndex points into the combined space.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.model;

import android.support.annotation.Nullable;
import android.util.Log;

import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeTime;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.core.utils.UtilsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TVChannelInfoData {

    /**
     * The synchronized wrappers guard single calls only; iterating over these lists is not
     * covered.
     */
    private List<Programme> programmeList = Collections.synchronizedList(new ArrayList<Programme>());
    private List<CatchupHelper> catchupHelperList = Collections.synchronizedList(new ArrayList<CatchupHelper>());
    /**
     * At most three entries: now, next and second.
     */
    private List<Programme> programmeForShow = Collections.synchronizedList(new ArrayList<Programme>());
    private TVChannel channel;
    private String speedText;
    /**
     * Index into the combined catch-up and shown-programme space; setChannel sets it to -1 until
     * something recomputes it.
     */
    private int selectedProgrammeIndex;

    private Programme programmeNow;
    private Programme programmeNext;
    private Programme programmeSecond;

    private boolean fakeList = false;

    @Nullable
    public TVChannel getChannel() {
        return channel;
    }

    /**
     * If the channel is null or has no children, setProgrammes is not called: the lists stay
     * empty, the index stays -1, programmeNow stays null, and no placeholders are made.
     */
    public void setChannel(@Nullable TVChannel channel) {
        this.channel = channel;
        programmeNext = null;
        programmeNow = null;
        programmeSecond = null;
        programmeForShow.clear();
        programmeList.clear();
        catchupHelperList.clear();
        selectedProgrammeIndex = -1;
        if (channel != null) {
            if (channel.getAllChildrenList() != null && !channel.getAllChildrenList().isEmpty()) {
                setProgrammes(channel.getAllChildrenList(), System.currentTimeMillis());
            }
        }
    }

    private Programme createFakeProgramme(int plusHour, String title, long currentTime) {
        Programme programme = new Programme();
        programme.setStart(DateFormatUtils.roundToNextHourAsDate(currentTime, plusHour));
        // Stop uses plusHour + 1, so the placeholder made with the next plusHour starts exactly
        // where this one stops.
        programme.setStop(DateFormatUtils.roundToNextHourAsDate(currentTime, plusHour + 1));
        programme.setTitle(title);

        return programme;
    }

    /**
     * The list was just cleared, so these three back-to-back placeholders are its only entries.
     */
    private void addFakeProgrammes(long currentTime) {
        Programme currProgramme = createFakeProgramme(0, "Current Programme", currentTime);
        programmeList.add(0, currProgramme);

        Programme nextProgramme = createFakeProgramme(1, "Next Programme", currentTime);
        programmeList.add(1, nextProgramme);

        Programme nextProgramme2 = createFakeProgramme(2, "Next Programme", currentTime);
        programmeList.add(2, nextProgramme2);
    }

    /**
     * A null or empty list gives placeholders and sets fakeList. Either way the window is rebuilt
     * and the selection reset to the default.
     */
    public void setProgrammes(@Nullable List<Programme> newProgrammeList, long currentTime) {
        this.programmeList.clear();
        Log.d("Offset", "setProgrammes " + (newProgrammeList != null ? newProgrammeList.size() : "null"));
        if (newProgrammeList != null && !newProgrammeList.isEmpty()) {
            fakeList = false;
            this.programmeList.addAll(newProgrammeList);
        } else {
            fakeList = true;
            addFakeProgrammes(currentTime);
        }
        formProgrammeTypesList(true, currentTime);
    }

    public void setCatchUps(@Nullable List<? extends CatchupHelper> newCatchupHelperList) {
        this.catchupHelperList.clear();
        if (newCatchupHelperList != null && !newCatchupHelperList.isEmpty()) {
            this.catchupHelperList.addAll(newCatchupHelperList);
        }
        if (selectedProgrammeIndex == 0) {
            selectedProgrammeIndex = catchupHelperList.size() - 1;
        }
        // The default overrides any earlier value. For example, with 5 catch-ups and a non-empty
        // shown list, the selection becomes 5, the first shown programme.
        setDefaultSelectedIndex();
    }

    public boolean isCatchUpExists() {
        return !catchupHelperList.isEmpty();
    }

    /**
     * The current programme is found through UtilsCore, and next and second are taken by list
     * position after it. For example, with [A,B,C,D] and B current, the window is [B,C,D]; with D
     * current it is [D] and next and second are null. When no programme matches, a single
     * placeholder is shown, so programmeForShow is never empty after this runs.
     */
    private synchronized void formProgrammeTypesList(boolean defaultIndex, long currentTime) {
        programmeForShow.clear();
        programmeNow = UtilsCore.getCurrentProgrammeForTime(programmeList, currentTime);
        if (programmeNow != null) {
            programmeForShow.add(programmeNow);
            int indexOfCurrProgramme = programmeList.indexOf(programmeNow);
            if (programmeList.size() > indexOfCurrProgramme + 1) {
                programmeNext = programmeList.get(indexOfCurrProgramme + 1);
                if (programmeNext != null) {
                    programmeForShow.add(programmeNext);
                }
            } else {
                programmeNext = null;
            }
            if (programmeList.size() > indexOfCurrProgramme + 2) {
                programmeSecond = programmeList.get(indexOfCurrProgramme + 2);
                if (programmeSecond != null) {
                    programmeForShow.add(programmeSecond);
                }
            } else {
                programmeSecond = null;
            }
        } else {
            programmeNow = createFakeProgramme(0, "Current Programme", currentTime);
            programmeForShow.add(programmeNow);
            programmeNext = null;
            programmeSecond = null;
        }
        // onNextProgramme passes false so the user's selection survives a refresh.
        if (defaultIndex) {
            setDefaultSelectedIndex();
        }
    }

    private void setDefaultSelectedIndex() {
        // With an empty shown list this falls back to the last catch-up, and to -1 when there are
        // no catch-ups either.
        if (!programmeForShow.isEmpty()) {
            selectedProgrammeIndex = catchupHelperList.size();
        } else {
            selectedProgrammeIndex = catchupHelperList.size() - 1;
        }
    }

    public void refreshProgrammeList(long currentTime) {
        formProgrammeTypesList(true, currentTime);
    }

    public ProgrammeType getSelectedProgramme() {
        return getProgrammeType(selectedProgrammeIndex);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    List<Programme> getProgrammeList() {
        Log.d("Offset", "getProgrammeList " + programmeList.size());
        return programmeList;
    }

    /**
     * Valid indices for getProgrammeType run from 0 to this count − 1.
     */
    public int getCatchUpAndProgrammesCount() {
        return catchupHelperList.size() + programmeForShow.size();
    }

    public List<Programme> getProgrammeListForShow() {
        return programmeForShow;
    }

    /**
     * Example with 3 catch-ups and 2 shown programmes: index 1 gives catch-up 1, index 3 gives
     * shown programme 0, and index 5 or -1 gives null.
     */
    public ProgrammeType getProgrammeType(int index) {
        ProgrammeType programmeType = null;
        if (index >= 0 && index < catchupHelperList.size()) {
            programmeType = catchupHelperList.get(index);
        } else {
            index = index - catchupHelperList.size();
            if (index >= 0 && index < programmeForShow.size()) {
                programmeType = programmeForShow.get(index);
            }
        }
        return programmeType;
    }

    public String getSpeedText() {
        return speedText;
    }

    public void setSpeedText(String speedText) {
        this.speedText = speedText;
    }

    @Nullable
    public Programme getProgrammeNow() {
        return programmeNow;
    }

    @Nullable
    public Programme getProgrammeNext() {
        return programmeNext;
    }

    @Nullable
    public Programme getProgrammeSecond() {
        return programmeSecond;
    }

    public int getSelectedProgrammeIndex() {
        return selectedProgrammeIndex;
    }

    public void setSelectedProgrammeIndex(int selectedProgrammeIndex) {
        this.selectedProgrammeIndex = selectedProgrammeIndex;
    }

    /**
     * Recomputes the window for the new time without resetting the selection, and returns the new
     * current programme, which may be a placeholder.
     */
    public ProgrammeTime onNextProgramme(long currentTime) {
        formProgrammeTypesList(false, currentTime);
        return getProgrammeNow();
    }

    public boolean isFakeList() {
        return fakeList;
    }
}
