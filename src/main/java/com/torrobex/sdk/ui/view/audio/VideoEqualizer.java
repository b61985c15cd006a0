/*
 * Each getter passes a pair of ScreenLayout dimensions to size, which returns the splash one when
 * adFormat is SPLASH or MULTIOFFER and the content one for any other format, null included. The
 * gap between bars and the images are not chosen here.
 */
package com.torrobex.sdk.ui.view.audio;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.equalizer.EqualizerStyle;

/**
 * Equalizer of a video card outside the splash formats' own tables: the splash sizes on the
 * splash pages, the content sizes elsewhere.
 */
public class VideoEqualizer extends EqualizerStyle {

    /**
     * Every getter reads the layout through size, so screenLayout must not be null.
     */
    public VideoEqualizer(AdFormat adFormat, AdConfig adConfig, ScreenLayout screenLayout) {
        super(adFormat, adConfig, screenLayout);
    }

    /**
     * For example, with MULTIOFFER getWaveHeight returns SPLASH_AUDIO_WAVE_HEIGHT, and with any
     * other format it returns CONTENT_AUDIO_WAVE_HEIGHT.
     */
    private int size(Dimension splash, Dimension content) {
        boolean onSplash = adFormat == AdFormat.SPLASH || adFormat == AdFormat.MULTIOFFER;
        return dimensionProvider.getDimension(onSplash ? splash : content);
    }

    @Override
    public int getWaveHeight() {
        return size(Dimension.SPLASH_AUDIO_WAVE_HEIGHT, Dimension.CONTENT_AUDIO_WAVE_HEIGHT);
    }

    @Override
    public int getWaveMarginLeft() {
        return size(Dimension.SPLASH_AUDIO_WAVE_MARGIN_LEFT, Dimension.CONTENT_AUDIO_WAVE_MARGIN_LEFT);
    }

    @Override
    public int getWaveMarginTop() {
        return size(Dimension.SPLASH_AUDIO_WAVE_MARGIN_TOP, Dimension.CONTENT_AUDIO_WAVE_MARGIN_TOP);
    }

    @Override
    public int getLongBarMinHeight() {
        return size(Dimension.SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT, Dimension.CONTENT_AUDIO_LONG_BAR_MIN_HEIGHT);
    }

    @Override
    public int getLongBarMaxHeight() {
        return size(Dimension.SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT, Dimension.CONTENT_AUDIO_LONG_BAR_MAX_HEIGHT);
    }

    @Override
    public int getLongBarWidth() {
        return size(Dimension.SPLASH_AUDIO_LONG_BAR_WIDTH, Dimension.CONTENT_AUDIO_LONG_BAR_WIDTH);
    }

    @Override
    public int getLongBarShadowSize() {
        return size(Dimension.SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE, Dimension.CONTENT_AUDIO_LONG_BAR_SHADOW_SIZE);
    }
}
