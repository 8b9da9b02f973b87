/*
 * Activity whose whole content is the activity_vod_stb layout; it hands BaseStbActivity no
 * statistics service connection.
 */
package com.tordanor.android.stb.ui.vod.start;

import android.content.ServiceConnection;
import android.os.Bundle;

import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.BaseStbActivity;

/**
 * The VOD item's screen. It has no catalogue to show, so it only says so.
 */
public class VodActivity extends BaseStbActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_stb);
    }

    @Override
    protected ServiceConnection getStatisticServiceConnection() {
        // Null rather than a connection object, so this screen sets up no statistics service
        // connection.
        return null;
    }
}
