package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.ADProfile.ProfileFlag;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.ui.view.widget.IntervalTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Image card that can ask its host to dismiss it once DISMISS_TIME has elapsed.
 */
public class DismissableImageCard extends AdPlayer {

    protected List<ProgressListener> progressListeners = null;
    /**
     * -1 means no dismiss timer. The flag value is cut down to a long.
     */
    private long dismissDelay = -1;

    public static class DismissableImageCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity
                , AdFormat format
                , ADProfile profile
                , CardFactory.CardEventListener listener) {
            return new DismissableImageCard(activity, format, profile, listener);
        }
    }

    public DismissableImageCard(Activity activity
            , AdFormat format
            , ADProfile profile
            , CardFactory.CardEventListener listener) {
        super(activity, format, profile, listener);
        this.progressListeners = new ArrayList<ProgressListener>();
        if (this.profile.hasFlag(ProfileFlag.DISMISS_TIME)) {
            this.dismissDelay = (long) profile
                    .getFlagValue(ProfileFlag.DISMISS_TIME);
        }

    }

    @Override
    protected void addContent(RelativeLayout contentLayout) {

        super.addContent(contentLayout);

        int w = this.getContentWidth();
        int h = this.getContentHeight();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView imageView = new FixedImageView(this.activity, w, h);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(this.clickListener);

        this.bindView(AssetType.IMAGE1, imageView);

        contentLayout.addView(imageView);

        // The timer is added only when the flag is present. Otherwise the list stays empty and
        // startTimers posts no ticks.
        if (this.dismissDelay != -1) {
            this.progressListeners.add(new IntervalTimer(this.dismissDelay
                    , new IntervalTimer.OnElapsedListener() {
                @Override
                public void onElapsed() {

                    if (eventListener != null) {
                        eventListener.onDismiss();
                    }

                }
            }));
        }
    }

    @Override
    public boolean startTimers() {
        if (!super.startTimers()) {
            return false;
        }

        // Removing before posting keeps a repeated start from running two tick loops at once.
        if (this.handler != null && this.progressListeners.size() > 0) {
            this.handler.removeCallbacks(this.tickRunnable);
            this.handler.post(this.tickRunnable);
        }

        return true;
    }

    @Override
    public boolean stopTimers() {
        if (!super.stopTimers()) {
            return false;
        }

        if (this.handler != null) {
            this.handler.removeCallbacks(this.tickRunnable);
            // Every listener gets onComplete when the timers stop, whether or not its own time has
            // run out.
            for (ProgressListener listener : this.progressListeners) {
                listener.onComplete();
            }
        }

        return true;
    }

    /**
     * White app row of the install cards that opens the ad: the ICON, then APP_NAME over
     * APP_DESCRIPTION, each on one line.
     */
    protected RelativeLayout createAppInfo(RelativeLayout.LayoutParams params, int iconWidth,
            int iconHeight, int iconMargin, int textMargin, int textWidth, int nameSize,
            int descSize) {
        RelativeLayout info = new RelativeLayout(this.activity);
        info.setBackgroundColor(Color.WHITE);
        info.setLayoutParams(params);
        info.setOnClickListener(this.clickListener);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.leftMargin = iconMargin;
        ImageView icon = new ImageView(this.activity);
        icon.setLayoutParams(iconParams);
        this.bindView(AssetType.ICON, icon);
        info.addView(icon);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(textWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.leftMargin = textMargin;
        LinearLayout texts = new LinearLayout(this.activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setLayoutParams(textParams);
        texts.addView(createText(AssetType.APP_NAME, nameSize, 1, Color.BLACK));
        texts.addView(createText(AssetType.APP_DESCRIPTION, descSize, 1, Color.GRAY));
        info.addView(texts);
        return info;
    }

    /**
     * The text of a TEXT asset, cut with an ellipsis after the given number of lines; empty
     * without the asset.
     */
    protected TextView createText(AssetType type, int size, int lines, int color) {
        TextView text = new TextView(this.activity);
        text.setMaxLines(lines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if (this.profile.getAsset(type) instanceof HtmlContent) {
            text.setText(((HtmlContent) this.profile.getAsset(type)).getText());
        }
        return text;
    }

    // ticks all progress listeners every 100 ms while the timers run
    protected Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            for (ProgressListener listener : DismissableImageCard.this.progressListeners) {
                listener.onProgress(0);
            }

            if (DismissableImageCard.this.handler != null) {
                DismissableImageCard.this.handler.postDelayed(DismissableImageCard.this.tickRunnable
                        , 100);
            }
        }
    };
}
