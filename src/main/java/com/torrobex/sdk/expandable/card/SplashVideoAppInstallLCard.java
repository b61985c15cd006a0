package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Landscape splash video card with an install button at the bottom right that opens the ad.
 */
public class SplashVideoAppInstallLCard extends SplashVideoGeneralLCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashVideoAppInstallLCard(activity, adFormat, profile, listener);
        }
    }

    public SplashVideoAppInstallLCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    @Override
    public void addContent(RelativeLayout layout) {
        super.addContent(layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                screenMetrics.getSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_WIDTH),
                screenMetrics.getSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.bottomMargin = params.rightMargin =
                screenMetrics.getSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_MARGIN);

        container.addView(createInstallButton(params));
    }
}
