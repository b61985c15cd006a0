package com.torrobex.sdk.ui.view.widget;

import android.content.Context;
import android.widget.ImageButton;

import com.torrobex.sdk.expandable.card.ProgressListener;

/**
 * A button over a video (close, replay) that shows only while the video is stopped: a progress
 * tick hides it and the end of playback shows it again.
 */
public class PlaybackButton extends ImageButton implements ProgressListener {

    public PlaybackButton(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int progress) {
        if (getVisibility() != GONE) {
            setVisibility(GONE);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onComplete() {
        setVisibility(VISIBLE);
    }
}
