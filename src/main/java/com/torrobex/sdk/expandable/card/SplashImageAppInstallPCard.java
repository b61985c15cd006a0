package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Portrait splash image card of an app: the image card with the app row along the bottom of the
 * content and a full-width install button just above it; both open the ad.
 */
public class SplashImageAppInstallPCard extends ClickableImageAdView {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashImageAppInstallPCard(activity, adFormat, profile, listener);
        }
    }

    public SplashImageAppInstallPCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    @Override
    public void addContent(RelativeLayout container) {
        super.addContent(container);

        final int width = getContentWidth();
        final int infoHeight = screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, getContentHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout box = new RelativeLayout(activity);
        box.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(width,
                screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_INSTALL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = infoHeight;
        box.addView(createInstallButton(params));

        params = new RelativeLayout.LayoutParams(width, infoHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int iconWidth = screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_WIDTH);
        int iconMargin = screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN);
        box.addView(createAppInfo(params, iconWidth,
                screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_HEIGHT), iconMargin,
                iconMargin + iconWidth + screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN),
                screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH),
                screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE),
                screenAdapter.getSize(LayoutKey.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE)));

        container.addView(box);
    }
}
