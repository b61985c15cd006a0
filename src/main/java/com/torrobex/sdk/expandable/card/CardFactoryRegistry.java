/*
 * Maps each ad format to the factory that builds its card, and fills that map once in a static
 * initializer when the class loads. Keys are the ordinal of the ADProfile.Format constant, so
 * getFactory and the keys of getSupportedTypes both follow the enum's current order. The
 * supported-type set is built from the factory map only after every entry is in, so it lists
 * exactly the registered formats. Several formats share one card class, but each format gets its
 * own factory instance.
 */
package com.torrobex.sdk.expandable.card;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.torrobex.sdk.model.ADProfile;

public class CardFactoryRegistry {
    /**
     * Keyed by Format ordinal. SparseArray.put on an existing key replaces the earlier factory, so
     * a format listed twice would keep only its last entry.
     */
    private static SparseArray<CardFactory> factories = null;
    /**
     * Every key in factories maps to true here. Formats without a factory are absent, and
     * SparseBooleanArray.get returns false for them by default.
     */
    private static SparseBooleanArray supportedTypes = null;

    static {
        factories = new SparseArray<CardFactory>();

        //
        // Splash
        //
        factories.put(ADProfile.Format.SPLASH_IMAGE.ordinal(),
                new DismissableImageCard.DismissableImageCardFactory());
        // SPLASH_IMAGE and SPLASH_IMAGE_GENERAL build the same card type through separate factory
        // instances. BANNER_IMAGE and BANNER_ANIMATION below do the same with splash card classes.
        factories.put(ADProfile.Format.SPLASH_IMAGE_GENERAL.ordinal(),
                new DismissableImageCard.DismissableImageCardFactory());

        factories.put(ADProfile.Format.SPLASH_ANIMATION.ordinal(),
                new SplashAnimationCard.Factory());
        factories.put(ADProfile.Format.SPLASH_ANIMATION_GENERAL.ordinal(),
                new SplashAnimationCard.Factory());

        factories.put(ADProfile.Format.SPLASH_VIDEO_STICKER.ordinal(),
                new SplashStickerCard.Factory());
        factories.put(ADProfile.Format.SPLASH_VIDEO_ENDCARD.ordinal(),
                new SplashEndCard.Factory());
        factories.put(ADProfile.Format.SPLASH_VIDEO_SYNCHCARD.ordinal(),
                new VideoSynchCardView.VideoCardFactory());
        factories.put(ADProfile.Format.SPLASH_VIDEO_APPCARD.ordinal(),
                new AppCardSplash.Factory());

        factories.put(ADProfile.Format.SPLASH_WEBVIEW.ordinal(),
                new WebCard.WebCardFactory());
        factories.put(ADProfile.Format.SPLASH_VIDEO_CUSTOMCARD.ordinal(),
                new SplashCustomCard.Factory());
        factories.put(ADProfile.Format.SPLASH_VIDEO_GENERAL.ordinal(),
                new SplashEngageCard.Factory());

        //
        // Splash 2
        //
        factories.put(ADProfile.Format.SPLASH2_IMAGE_GENERAL_P.ordinal(),
                new ClickableImageAdView.Factory());
        factories.put(ADProfile.Format.SPLASH2_IMAGE_GENERAL_L.ordinal(),
                new SingleImageCard.Factory());

        factories.put(ADProfile.Format.SPLASH2_VIDEO_GENERAL_P.ordinal(),
                new SplashVideoGeneralPCard.Factory());
        factories.put(ADProfile.Format.SPLASH2_VIDEO_GENERAL_L.ordinal(),
                new SplashVideoGeneralLCard.Factory());

        factories.put(ADProfile.Format.SPLASH2_IMAGE_APPINSTALL_P.ordinal(),
                new SplashImageAppInstallPCard.Factory());
        factories.put(ADProfile.Format.SPLASH2_IMAGE_APPINSTALL_L.ordinal(),
                new SplashImageAppInstallLCard.Factory());

        factories.put(ADProfile.Format.SPLASH2_VIDEO_APPINSTALL_L.ordinal(),
                new SplashVideoAppInstallLCard.Factory());

        factories.put(ADProfile.Format.SPLASH2_VIDEO_ROTATE.ordinal(),
                new SplashVideoRotateCard.Factory());

        //
        // Image cards
        //
        factories.put(ADProfile.Format.CARD_IMAGE_GENERAL.ordinal(),
                new ImageCard.ImageCardFactory());
        factories.put(ADProfile.Format.CARD_IMAGE_BRANDCARD.ordinal(),
                new ImageBrandCard.BrandCardFactory());
        factories.put(ADProfile.Format.CARD_IMAGE_APPCARD.ordinal(),
                new ImageAppCard.AppCardFactory());

        //
        // Animation cards
        //
        factories.put(ADProfile.Format.CARD_ANIMATION_GENERAL.ordinal(),
                new CarouselCard.Factory());
        factories.put(ADProfile.Format.CARD_ANIMATION_CUSTOMCARD.ordinal(),
                new CustomCard.CustomCardFactory());
        factories.put(ADProfile.Format.CARD_ANIMATION_BRANDCARD.ordinal(),
                new BrandCard.Factory());
        factories.put(ADProfile.Format.CARD_ANIMATION_APPCARD.ordinal(),
                new AppCard.Factory());
        factories.put(ADProfile.Format.CARD_ANIMATION_VBRANDCARD.ordinal(),
                new VBrandCard.CarouselCardFactory());

        //
        // Video cards
        //
        factories.put(ADProfile.Format.CARD_VIDEO_GENERAL.ordinal(),
                new EngageVideoCard.EngageVideoCardFactory());
        factories.put(ADProfile.Format.CARD_VIDEO_PULLDOWN.ordinal(),
                new SingleEndcardView.SingleEndcardFactory());
        factories.put(ADProfile.Format.CARD_VIDEO_APPCARD.ordinal(),
                new VideoAppCard.AppCardFactory());
        factories.put(ADProfile.Format.CARD_VIDEO_BRANDCARD.ordinal(),
                new VideoBrandCard.BrandCardFactory());
        factories.put(ADProfile.Format.CARD_VIDEO_SYNCHCARD.ordinal(),
                new MultiEndcardView.MultiEndcardFactory());
        factories.put(ADProfile.Format.CARD_VIDEO_CUSTOMCARD.ordinal(),
                new VideoCustomCard.CustomCardFactory());

        //
        // Banner
        //
        factories.put(ADProfile.Format.BANNER_IMAGE.ordinal(),
                new DismissableImageCard.DismissableImageCardFactory());
        factories.put(ADProfile.Format.BANNER_ANIMATION.ordinal(),
                new SplashAnimationCard.Factory());
        factories.put(ADProfile.Format.BANNER_VIDEO_SYNCHCARD.ordinal(),
                new BannerVideoSynchCard.Factory());

        // This runs only after the last put, so every registered format is copied. Moving the loop
        // above any put would leave those formats out of the supported set.
        supportedTypes = new SparseBooleanArray();
        // keyAt walks the keys from index 0 to size-1 in ascending key order, so each registered
        // ordinal is visited once.
        for (int i = 0; i < factories.size(); i++) {
            supportedTypes.put(factories.keyAt(i), true);
        }
    }

    /**
     * Returns null for a format with no registered entry, because SparseArray.get returns null for
     * a missing key. A null format throws NullPointerException at ordinal().
     */
    public static CardFactory getFactory(ADProfile.Format format) {
        return factories.get(format.ordinal());
    }

    /**
     * Every call returns the one instance built in the static block, not a copy, so all callers
     * share the same set.
     */
    static public SparseBooleanArray getSupportedTypes() {
        return supportedTypes;
    }

}
