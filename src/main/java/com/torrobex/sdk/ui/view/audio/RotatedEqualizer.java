package com.torrobex.sdk.ui.view.audio;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenMetrics;
import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.AdFormat;

/**
 * Equalizer of the rotating splash video card: the sticker sizes, placed by the rotate margins.
 */
public class RotatedEqualizer extends StickerEqualizer {

    public RotatedEqualizer(AdFormat adFormat, AdConfig adConfig, ScreenMetrics screenMetrics) {
        super(adFormat, adConfig, screenMetrics);
    }

    @Override
    public int getWaveMarginLeft() {
        return screenMetrics.getSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN);
    }

    @Override
    public int getWaveMarginTop() {
        return screenMetrics.getSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN);
    }
}
