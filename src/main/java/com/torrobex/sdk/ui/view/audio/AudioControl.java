package com.torrobex.sdk.ui.view.audio;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.AdConfig;

/**
 * The audio tutorial button of a video card: its image tells the user to tap for sound.
 */
public class AudioControl extends ImageView {

    public static AudioControl create(Activity activity, AdConfig imageLoader,
            RelativeLayout.LayoutParams params) {
        AudioControl control = new AudioControl(activity);
        control.setScaleType(ScaleType.FIT_XY);
        control.setImageDrawable(imageLoader.getDrawable("audio_tutorial.png"));
        control.setLayoutParams(params);
        return control;
    }

    private AudioControl(Activity activity) {
        super(activity);
    }
}
