package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Landscape splash image card of an app: the image card with the app row at the bottom left and
 * the install button at the bottom right, inside the side margin; both open the ad.
 */
public class SplashImageAppInstallLCard extends SingleImageCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashImageAppInstallLCard(activity, adFormat, profile, listener);
        }
    }

    public SplashImageAppInstallLCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    @Override
    public void addContent(RelativeLayout container) {
        super.addContent(container);

        final int margin = screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_SIDE_MARGIN);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getContentWidth(),
                getContentHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout box = new RelativeLayout(activity);
        box.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_WIDTH),
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = params.bottomMargin = margin;
        int iconWidth = screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_WIDTH);
        int iconMargin = screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN);
        box.addView(createAppInfo(params, iconWidth,
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_HEIGHT), iconMargin,
                iconMargin + iconWidth + screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_INFO_LEFT_MARGIN),
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH),
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE),
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE)));

        params = new RelativeLayout.LayoutParams(
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_WIDTH),
                screenMetrics.getSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = params.bottomMargin = margin;
        box.addView(createInstallButton(params));

        container.addView(box);
    }
}
