package com.torrobex.sdk.expandable.card;

import android.app.Activity;

import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Landscape splash video card: the portrait card's layout, sized from ScreenMetrics.
 */
public class SplashVideoGeneralLCard extends SplashVideoGeneralPCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashVideoGeneralLCard(activity, adFormat, profile, listener);
        }
    }

    public SplashVideoGeneralLCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    /**
     * ScreenMetrics names the sizes of this layout as ScreenAdapter does.
     */
    @Override
    protected int getSize(LayoutKey key) {
        return screenMetrics.getSize(LayoutItem.valueOf(key.name()));
    }
}
