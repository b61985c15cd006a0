package com.torrobex.sdk.ui.view.audio;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.layout.ScreenMetrics;
import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.AdFormat;

/**
 * Equalizer of the sticker splash video cards: the portrait splash equalizer, sized from the
 * ScreenMetrics table.
 */
public class StickerEqualizer extends SplashEqualizer {

    protected ScreenMetrics screenMetrics = null;

    public StickerEqualizer(AdFormat adFormat, AdConfig adConfig, ScreenMetrics screenMetrics) {
        super(adFormat, adConfig, null);
        this.screenMetrics = screenMetrics;
    }

    /**
     * ScreenMetrics names these sizes as ScreenAdapter does.
     */
    @Override
    protected int getSize(LayoutKey key) {
        return screenMetrics.getSize(LayoutItem.valueOf(key.name()));
    }
}
