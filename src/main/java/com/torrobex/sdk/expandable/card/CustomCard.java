/*
 * Adds a clickable image bound to the CUSTOMCARD asset on top of what the carousel card base
 * attaches. The image is placed below the view with id 100. The card height is the IMAGE1 asset
 * scaled to the body width, plus the custom image's height. getContentHeight stores that custom
 * height in a field that createLayoutParams reads, so attachTo and relayout size the image
 * correctly only after getContentHeight has run.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.AdFormat;

public class CustomCard extends CarouselCard {
    /**
     * Each create call returns a new CustomCard built from the given activity, format, profile and
     * listener.
     */
    public static class CustomCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
            return new CustomCard(activity, adFormat, profile, listener);
        }
    }

    private int customCardHeight = 0;

    public CustomCard(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    /**
     * Height comes from customCardHeight, which is 0 until getContentHeight has run, so a view laid out
     * before that gets zero height.
     */
    protected RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bodyWidth, customCardHeight);

        // placed below the carousel container (id 100)
        params.addRule(RelativeLayout.BELOW, 100);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        return params;
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        // The base attach runs first, so its views are added before the custom image and the image
        // draws above them.
        super.attachTo(layout);

        logoView = new ImageView(activity);
        logoView.setId(5000);
        logoView.setLayoutParams(createLayoutParams());
        logoView.setOnClickListener(clickListener);

        bindView(AssetType.CUSTOMCARD, logoView);

        layout.addView(logoView);

        addShadows(layout);
    }

    @Override
    protected void relayout() {
        super.relayout();

        // Rebuilds the params from bodyWidth and the stored customCardHeight, so a new height
        // shows only if getContentHeight ran since the last relayout.
        logoView.setLayoutParams(createLayoutParams());
    }

    @Override
    public int getContentHeight() {
        // Set before the width check, so createLayoutParams still gets the custom height when this
        // method returns 0.
        customCardHeight = computeImageHeight(AssetType.CUSTOMCARD);

        EndCardInfo image = (EndCardInfo) profile.getAsset(AssetType.IMAGE1);

        int width = image.getWidth();
        int height = image.getHeight();

        if (width == 0) {
            return 0;
        }

        float scale = (float) bodyWidth / width;
        // Example: bodyWidth 600 and a 300x200 IMAGE1 give scale 2, so 400 plus customCardHeight.
        cardHeight = (int) (scale * height) + customCardHeight;

        return cardHeight;
    }
}
