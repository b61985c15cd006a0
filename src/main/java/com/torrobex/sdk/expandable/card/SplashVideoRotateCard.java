package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.layout.ScreenMetrics.LayoutItem;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Splash video card of a landscape video on a portrait screen: the portrait card with the video
 * in a white-bordered box near the top and the audio tutorial on it. VideoCard pins its equalizer
 * to the right, so the countdown moves to the left.
 */
public class SplashVideoRotateCard extends SplashVideoGeneralPCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashVideoRotateCard(activity, adFormat, profile, listener);
        }
    }

    public SplashVideoRotateCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    @Override
    protected int getSize(LayoutKey key) {
        return super.getSize(key == LayoutKey.MARQUEE_CHANGE_POSITION
                ? LayoutKey.MARQUEE_CHANGE_POSITION_ROTATE : key);
    }

    @Override
    protected RelativeLayout.LayoutParams createVideoBoxParams(int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getSize(LayoutKey.ROTATE_VIDEO_WIDTH), getSize(LayoutKey.ROTATE_VIDEO_HEIGHT));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = getSize(LayoutKey.ROTATE_VIDEO_MARGIN_TOP);
        return params;
    }

    @Override
    public void addContent(RelativeLayout layout) {
        super.addContent(layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getSize(LayoutKey.ROTATE_VIDEO_BORDER_WIDTH),
                getSize(LayoutKey.ROTATE_VIDEO_BORDER_HEIGHT));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = getSize(LayoutKey.ROTATE_VIDEO_BORDER_MARGIN_TOP);
        View border = new View(activity);
        border.setBackgroundColor(Color.WHITE);
        border.setLayoutParams(params);
        container.addView(border, 0);

        params = (RelativeLayout.LayoutParams) audioControl.getLayoutParams();
        params.width = params.height = getSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_SIZE);

        params = (RelativeLayout.LayoutParams) countdownView.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = screenMetrics.getSize(LayoutItem.SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN);
        params.height = getSize(LayoutKey.SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT);
    }
}
