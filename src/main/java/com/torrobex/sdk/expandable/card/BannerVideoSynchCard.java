package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.expandable.card.CardFactory.CardEventListener;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * The synch card as a banner: its endcards fill the banner and change at their presentation
 * times, while the video plays in a box at the banner's left, over the endcards.
 */
public class BannerVideoSynchCard extends VideoSynchCardView {
    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile adProfile, CardEventListener listener) {
            return new BannerVideoSynchCard(activity, adFormat, adProfile, listener);
        }
    }

    public BannerVideoSynchCard(Activity activity, AdFormat adFormat, ADProfile adProfile, CardEventListener listener) {
        super(activity, adFormat, adProfile, listener);
    }

    @Override
    protected View createBackground(int width, int height) {
        return super.createBackground(dimensionProvider.getDimension(Dimension.BANNER_VIDEO_WIDTH),
                dimensionProvider.getDimension(Dimension.BANNER_VIDEO_HEIGHT));
    }

    /**
     * The video box keeps BANNER_VIDEO_MARGIN from the banner's top and left edges, and
     * BANNER_VIDEO_PADDING of its black body around the video.
     */
    @Override
    public void addContent(RelativeLayout rootView) {
        super.addContent(rootView);

        int padding = dimensionProvider.getDimension(Dimension.BANNER_VIDEO_PADDING);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                dimensionProvider.getDimension(Dimension.BANNER_VIDEO_WIDTH) + 2 * padding,
                dimensionProvider.getDimension(Dimension.BANNER_VIDEO_HEIGHT) + 2 * padding);
        params.leftMargin = params.topMargin = dimensionProvider.getDimension(Dimension.BANNER_VIDEO_MARGIN);
        background.setLayoutParams(params);
        background.setPadding(padding, padding, padding, padding);
        background.bringToFront();
    }
}
