/*
 * Draws the channel cell of a guide row and takes the channel logo as a Picasso Target, so the
 * cell itself receives the loaded bitmap, the error image or the placeholder. Its child views are
 * looked up only in onFinishInflate, so it works only when inflated from a layout that holds those
 * ids; the getters and icon setters expose the children to the row's owner, which fills them per
 * channel.
 */
package com.tordanor.android.stb.ui.tv.epg.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tordanor.android.stb.R;

/**
 * Channel cell of an EPG row: logo (a Picasso target), number, name, locked and rewind icons.
 * Its children come from the row layout (stb_epg_item_content).
 */
public class EpgChannelLayout extends LinearLayout implements Target {

    private ImageView logo;
    private TextView channelNumber;
    private TextView caption;
    private ImageView lockedIcon;
    private ImageView rewindIcon;

    public EpgChannelLayout(Context context) {
        super(context);
    }

    public EpgChannelLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EpgChannelLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every child field stays null until this runs; any setter or Picasso callback before
     * inflation finishes would hit a null view.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logo = (ImageView) findViewById(R.id.epg_channel_logo);
        channelNumber = (TextView) findViewById(R.id.epg_channel_number);
        caption = (TextView) findViewById(R.id.epg_channel_caption);
        lockedIcon = (ImageView) findViewById(R.id.epg_channel_locked_icon);
        rewindIcon = (ImageView) findViewById(R.id.epg_channel_rewind_icon);
    }

    public TextView getCaption() {
        return caption;
    }

    public TextView getChannelNumber() {
        return channelNumber;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden icon takes no room and the caption can use the
     * space.
     */
    public void setVisibilityLockedIcon(boolean visible) {
        lockedIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVisibilityRewindIcon(boolean visible) {
        rewindIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Picasso calls the Target methods on the main thread, so the view can be set directly.
        logo.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        logo.setImageDrawable(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // A recycled row drops the previous channel's logo here.
        logo.setImageDrawable(placeHolderDrawable);
    }
}
