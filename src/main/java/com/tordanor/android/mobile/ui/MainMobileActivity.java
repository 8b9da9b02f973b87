/*
 * Mobile screen after login: onCreate paints the status bar, root background and logo through
 * AppPainter, then fills the subscriber line from the user data UtilsCore holds. The text is set
 * once per creation, and isSplash reports false.
 */
package com.tordanor.android.mobile.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.mobile.R;

/**
 * Main screen after login: the subscriber's name on the operator's branding.
 */
public class MainMobileActivity extends FundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_mobile);
        AppPainter.refreshWindowStatusBarColor(this, this);
        AppPainter.refreshViewBackgroundColor(this, findViewById(R.id.main_mobile_root));
        AppPainter.refreshMobileLogo(this, (ImageView) findViewById(R.id.main_mobile_logo), R.drawable.ic_appicon_color);

        TextView subscriber = (TextView) findViewById(R.id.main_mobile_subscriber);
        // The name is only the format argument of main_mobile_subscriber, so the wording around it
        // comes from the string resource.
        subscriber.setText(getString(R.string.main_mobile_subscriber, UtilsCore.getUserData(this).getSubscriberName()));
    }

    @Override
    public boolean isSplash() {
        return false;
    }
}
