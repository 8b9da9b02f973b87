/*
 * showAnnouncements converts each subject and message into an HTML string with the list's tokens
 * substituted, then sends both lists as intent extras. onCreate reads them back, inflates one item
 * per index and renders both texts with Html.fromHtml. Both lists are filled in the same loop, so
 * index i in each belongs to the same announcement.
 */
package com.tordanor.android.core.ui.common.announcement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordanor.android.core.R;
import com.tordanor.android.core.data.Announcement;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.utils.UtilsCore;

import java.util.ArrayList;

/**
 * Shows each announcement's subject and message, with the list's tokens substituted. Closed by
 * its button or BACK.
 */
public class AnnounceActivity extends AppCompatActivity {
    /**
     * Keys shared by showAnnouncements and onCreate; the two lists must stay the same length.
     */
    private static final String EXTRA_SUBJECTS = "announce_subjects";
    private static final String EXTRA_MESSAGES = "announce_messages";

    public static void showAnnouncements(Context context, AnnouncementList announcementList) {
        ArrayList<String> subjects = new ArrayList<>();
        ArrayList<String> messages = new ArrayList<>();
        // A null subject or message becomes an empty string instead of being dropped, which keeps
        // the indexes aligned.
        for (Announcement announcement : announcementList.getAnnouncements()) {
            subjects.add(formText(announcement.getSubject(), announcementList));
            messages.add(formText(announcement.getMessage(), announcementList));
        }
        // Only the formatted strings travel in the intent, not the AnnouncementList itself.
        Intent intent = new Intent(context, AnnounceActivity.class);
        intent.putStringArrayListExtra(EXTRA_SUBJECTS, subjects);
        intent.putStringArrayListExtra(EXTRA_MESSAGES, messages);
        context.startActivity(intent);
    }

    private static String formText(@Nullable String text, AnnouncementList announcementList) {
        // Tokens are substituted once, when the intent is built, so onCreate only has to parse
        // HTML.
        return text != null ? UtilsCore.formAnnouncementMessageHtmlString(text, announcementList.getTokens()) : "";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announce);
        ViewGroup list = findViewById(R.id.announce_list);
        ArrayList<String> subjects = getIntent().getStringArrayListExtra(EXTRA_SUBJECTS);
        ArrayList<String> messages = getIntent().getStringArrayListExtra(EXTRA_MESSAGES);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The loop is bounded by subjects, and messages is indexed the same way because both lists
        // came from the same loop.
        for (int i = 0; i < subjects.size(); i++) {
            // Passing false for attachToRoot gives the item the list's layout params without
            // attaching it; the item is added explicitly below.
            View item = inflater.inflate(R.layout.item_announcement, list, false);
            ((TextView) item.findViewById(R.id.announce_subject)).setText(Html.fromHtml(subjects.get(i)));
            ((TextView) item.findViewById(R.id.announce_message)).setText(Html.fromHtml(messages.get(i)));
            list.addView(item);
        }
        View closeButton = findViewById(R.id.announce_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Focusing the button makes key input, such as a remote's centre key, act on it right
        // away.
        closeButton.requestFocus();
    }
}
