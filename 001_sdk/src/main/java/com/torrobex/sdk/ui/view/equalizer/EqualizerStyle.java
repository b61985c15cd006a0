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
        int height = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_WAVE_HEIGHT);
        return height;
    }

    @Override
    public int getWaveMarginLeft() {
        int marginLeft = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_WAVE_MARGIN_LEFT);
        return marginLeft;
    }

    @Override
    public int getWaveMarginTop() {
        int marginTop = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_WAVE_MARGIN_TOP);
        return marginTop;
    }

    @Override
    public int getLongBarMinHeight() {
        int minHeight = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
        return minHeight;
    }

    @Override
    public int getLongBarMaxHeight() {
        int maxHeight = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
        return maxHeight;
    }

    @Override
    public int getLongBarWidth() {
        int width = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_WIDTH);
        return width;
    }

    @Override
    public int getLongBarShadowSize() {
        int size = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
        return size;
    }

    @Override
    public int getLongBarInnerMargin() {
        int size = dimensionProvider.getDimension(ScreenLayout.Dimension.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
        return size;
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
