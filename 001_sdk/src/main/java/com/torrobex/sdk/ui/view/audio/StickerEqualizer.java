package com.torrobex.sdk.ui.view.audio;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenMetrics;
import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.equalizer.EqualizerStyle;

/**
 * Equalizer of the sticker splash video cards, sized from the ScreenMetrics table; it sits the
 * same distance from the top as from the side.
 */
public class StickerEqualizer extends EqualizerStyle {

    protected ScreenMetrics screenMetrics = null;

    public StickerEqualizer(AdFormat adFormat, AdConfig adConfig, ScreenMetrics screenMetrics) {
        super(adFormat, adConfig);
        this.screenMetrics = screenMetrics;
    }

    @Override
    public int getWaveHeight() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_WAVE_HEIGHT);
    }

    @Override
    public int getWaveMarginLeft() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN);
    }

    @Override
    public int getWaveMarginTop() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN);
    }

    @Override
    public int getLongBarMinHeight() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_MIN_HEIGHT);
    }

    @Override
    public int getLongBarMaxHeight() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_MAX_HEIGHT);
    }

    @Override
    public int getLongBarWidth() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_LONG_BAR_WIDTH);
    }

    @Override
    public int getLongBarShadowSize() {
        return screenMetrics.getSize(LayoutItem.GENERAL_AUDIO_SHDOW_SIZE);
    }

    /**
     * The table gives no gap between the bars: they stand a shadow's width apart.
     */
    @Override
    public int getLongBarInnerMargin() {
        return getLongBarShadowSize();
    }
}
