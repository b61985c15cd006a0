package com.torrobex.sdk.ui.view.audio;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenAdapter;
import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.equalizer.EqualizerStyle;

/**
 * Equalizer of the portrait splash video cards, sized from the ScreenAdapter table; it sits the
 * same distance from the top as from the side.
 */
public class SplashEqualizer extends EqualizerStyle {

    private ScreenAdapter screenAdapter = null;

    public SplashEqualizer(AdFormat adFormat, AdConfig adConfig, ScreenAdapter screenAdapter) {
        super(adFormat, adConfig);
        this.screenAdapter = screenAdapter;
    }

    /**
     * Size from the ScreenAdapter table; the sticker equalizer reads the same names from
     * ScreenMetrics.
     */
    protected int getSize(LayoutKey key) {
        return screenAdapter.getSize(key);
    }

    @Override
    public int getWaveHeight() {
        return getSize(LayoutKey.GENERAL_AUDIO_WAVE_HEIGHT);
    }

    @Override
    public int getWaveMarginLeft() {
        return getSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN);
    }

    @Override
    public int getWaveMarginTop() {
        return getSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN);
    }

    @Override
    public int getLongBarMinHeight() {
        return getSize(LayoutKey.GENERAL_AUDIO_MIN_HEIGHT);
    }

    @Override
    public int getLongBarMaxHeight() {
        return getSize(LayoutKey.GENERAL_AUDIO_MAX_HEIGHT);
    }

    @Override
    public int getLongBarWidth() {
        return getSize(LayoutKey.GENERAL_AUDIO_LONG_BAR_WIDTH);
    }

    @Override
    public int getLongBarShadowSize() {
        return getSize(LayoutKey.GENERAL_AUDIO_SHDOW_SIZE);
    }

    /**
     * The table gives no gap between the bars: they stand a shadow's width apart.
     */
    @Override
    public int getLongBarInnerMargin() {
        return getLongBarShadowSize();
    }
}
