/*
 * Shows the IMAGE1 asset as one clickable image at the body width, and reports the card height as
 * that image scaled to the body width. onLayoutReady builds the view with id 100, and every
 * relayout rebuilds its layout params from bodyWidth and computeImageHeight.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.AdFormat;

public class ImageCard extends ExpandableCard {
    public static class ImageCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
            return new ImageCard(activity, adFormat, profile, listener);
        }
    }

    public ImageCard(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    /**
     * The width is the full bodyWidth and the height comes from computeImageHeight for IMAGE1. The
     * top margin moves the image borderSize down from the parent's top.
     */
    protected RelativeLayout.LayoutParams createImageLayoutParams() {
        int imageWidth = bodyWidth;
        int imageHeight = computeImageHeight(AssetType.IMAGE1);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = borderSize;

        return params;
    }

    @Override
    protected void onLayoutReady(RelativeLayout layout) {
        logoView = new ImageView(activity);
        logoView.setBackgroundColor(Color.WHITE);
        // FIT_XY stretches the bitmap to exactly the computed width and height, ignoring its own
        // aspect ratio.
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        logoView.setLayoutParams(createImageLayoutParams());
        logoView.setOnClickListener(clickListener);
        // Id 100 lets sibling views position themselves against this image through RelativeLayout
        // rules.
        logoView.setId(100);

        bindView(AssetType.IMAGE1, logoView);

        layout.addView(logoView);

        addShadows(layout);
    }

    @Override
    protected void relayout() {
        super.relayout();

        // Rebuilds the params so the image follows any change in bodyWidth or in the computed
        // image height.
        logoView.setLayoutParams(createImageLayoutParams());
    }

    @Override
    public int getContentHeight() {
        EndCardInfo image = (EndCardInfo) profile.getAsset(AssetType.IMAGE1);

        int width = image.getWidth();
        int height = image.getHeight();

        // Returns 0 when the width, which nothing scales by, is zero.
        if (width == 0) {
            return 0;
        }

        float scale = (float) bodyWidth / width;

        // Example: bodyWidth 720 and a 360x240 image give scale 2.0 and cardHeight 480. The cast
        // truncates any fraction rather than rounding it.
        cardHeight = (int) (scale * height);

        return cardHeight;
    }
}
