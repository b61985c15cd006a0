package com.torrobex.sdk.ui.view.equalizer;

import android.graphics.drawable.Drawable;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.AdFormat;

/**
 * Sizes and images of an audio equalizer. Each style reads its sizes from its own screen table
 * and its images through imageLoader.
 */
public abstract class EqualizerBase {

    protected AdFormat adFormat = null;
    protected AdConfig imageLoader = null;
    protected ScreenLayout dimensionProvider = null;

    /**
     * For styles that read a table other than ScreenLayout.
     */
    protected EqualizerBase(AdFormat adFormat, AdConfig imageLoader) {
        this.adFormat = adFormat;
        this.imageLoader = imageLoader;
    }

    public EqualizerBase(AdFormat adFormat, AdConfig imageLoader, ScreenLayout dimensionProvider) {
        this(adFormat, imageLoader);
        this.dimensionProvider = dimensionProvider;
    }

    public abstract int getWaveHeight();

    public abstract int getWaveMarginLeft();

    public abstract int getWaveMarginTop();

    public abstract int getLongBarMinHeight();

    public abstract int getLongBarMaxHeight();

    public abstract int getLongBarWidth();

    public abstract int getLongBarShadowSize();

    public abstract int getLongBarInnerMargin();

    public abstract Drawable getShadowTopDrawable();

    public abstract Drawable getShadowBottomDrawable();

    public abstract Drawable getEqOnDrawable();

    public abstract Drawable getEqOffDrawable();
}
