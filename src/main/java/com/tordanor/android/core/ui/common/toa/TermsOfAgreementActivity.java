/*
 * Renders the terms HTML passed in the intent and closes on Accept. Unless the caller turned it
 * off, Accept first opens the main screen as a new task. UtilsCore.showTermsOfAgreementScreen
 * builds the HTML and both extras.
 */
package com.tordanor.android.core.ui.common.toa;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.R;
import com.tordanor.android.core.utils.UtilsCore;

/**
 * Shows the terms of agreement; Accept continues to the main screen when the login asked for it.
 */
public class TermsOfAgreementActivity extends AppCompatActivity {

    public static final String EXTRA_TERMS_HTML = "EXTRA_TERMS_HTML";
    public static final String EXTRA_MOVE_TO_MAIN_SCREEN = "EXTRA_MOVE_TO_MAIN_SCREEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_agreement);

        String html = getIntent().getStringExtra(EXTRA_TERMS_HTML);
        TextView termsText = (TextView) findViewById(R.id.toa_text);
        // From API 24 the flagged overload is used; legacy mode matches the older single-argument
        // parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termsText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            termsText.setText(Html.fromHtml(html));
        }

        View acceptBtn = findViewById(R.id.toa_accept_btn);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing extra counts as true.
                if (getIntent().getBooleanExtra(EXTRA_MOVE_TO_MAIN_SCREEN, true)) {
                    UtilsCore.moveToMainScreen(TermsOfAgreementActivity.this, (AppTordanor) getApplication());
                }
                // Runs in both cases, so Accept always leaves this screen.
                finish();
            }
        });
        // Focus goes to the button so a D-pad user can accept at once.
        acceptBtn.requestFocus();
    }
}
