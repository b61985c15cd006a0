package com.torrobex.sdk.ui.view.equalizer;

import android.graphics.drawable.Drawable;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.AdFormat;

/**
 * Stream audio equalizer style. Every size comes from dimensionProvider keyed by a
 * ScreenLayout.Dimension, and every image is loaded by file name through imageLoader.
 */
public class EqualizerStyle extends EqualizerBase {

    public EqualizerStyle(AdFormat adFormat, AdConfig adConfig, ScreenLayout screenLayout) {
        super(adFormat, adConfig, screenLayout);
    }

    /**
     * For the styles that take their sizes from another screen table and share these images.
     */
    protected EqualizerStyle(AdFormat adFormat, AdConfig adConfig) {
        super(adFormat, adConfig);
    }


    /**
     * Sizes are returned as resolved, with no clamping here, so nothing checks the long bar min
     * height against its max.
     */
    @Override
    public int getWaveHeight() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_WAVE_HEIGHT);
    }

    @Override
    public int getWaveMarginLeft() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_WAVE_MARGIN_LEFT);
    }

    @Override
    public int getWaveMarginTop() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_WAVE_MARGIN_TOP);
    }

    @Override
    public int getLongBarMinHeight() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
    }

    @Override
    public int getLongBarMaxHeight() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
    }

    @Override
    public int getLongBarWidth() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_WIDTH);
    }

    @Override
    public int getLongBarShadowSize() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
    }

    @Override
    public int getLongBarInnerMargin() {
        return dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
    }

    /**
     * These file names must match assets that imageLoader can find. The top and bottom shadows
     * and the on and off states are separate images.
     */
    @Override
    public Drawable getShadowTopDrawable() {
        return imageLoader.getDrawable("stream_eq_shadow_top.png");
    }

    @Override
    public Drawable getShadowBottomDrawable() {
        return imageLoader.getDrawable("stream_eq_shadow_bottom.png");
    }

    @Override
    public Drawable getEqOnDrawable() {
        return imageLoader.getDrawable("stream_eq_on.png");
    }

    @Override
    public Drawable getEqOffDrawable() {
        return imageLoader.getDrawable("stream_eq_off.png");
    }
}
