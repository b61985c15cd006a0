package com.torrobex.sdk.expandable.card;

import android.app.Activity;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Sticker splash video: the landscape video card, which VideoCard shows with the sticker's
 * equalizer and tutorial sizes and without its cover and close button.
 */
public class SplashStickerCard extends SplashVideoGeneralLCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashStickerCard(activity, adFormat, profile, listener);
        }
    }

    public SplashStickerCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }
}
