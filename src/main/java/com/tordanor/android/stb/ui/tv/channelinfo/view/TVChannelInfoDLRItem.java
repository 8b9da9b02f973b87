/*
 * Builds one line of text from a Programme or a CatchupHelper. Programmes get their time string
 * and catch-ups the date of their begin, each followed by the title through the
 * stb_tv_info_dlr_item format.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;

import java.util.Date;

/**
 * One programme or catch-up of the live rewind panel: its time and title on one line.
 */
public class TVChannelInfoDLRItem extends TextView {

    public TVChannelInfoDLRItem(Context context) {
        super(context);
    }

    public TVChannelInfoDLRItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TVChannelInfoDLRItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgrammeType(Context context, ProgrammeType programmeType) {
        // Any other ProgrammeType, or null, keeps an empty time and falls through to the no-title
        // text.
        String time = "";
        String title = null;
        if (programmeType instanceof Programme) {
            Programme programme = (Programme) programmeType;
            // The formatters receive the application context rather than the context passed in.
            time = DateFormatUtils.formProgrammeTimeString(context.getApplicationContext(), programme);
            title = programme.getTitle();
        } else if (programmeType instanceof CatchupHelper) {
            CatchupHelper catchupHelper = (CatchupHelper) programmeType;
            time = DateFormatUtils.formCurrProgrammeDateString(context.getApplicationContext(), new Date(catchupHelper.getBegin()));
            title = catchupHelper.getTitle();
        }
        // A missing title is replaced with the none_elastic_resource string, so the format never
        // receives null.
        setText(context.getString(R.string.stb_tv_info_dlr_item, time, title != null ? title : context.getString(R.string.none_elastic_resource)));
    }
}
