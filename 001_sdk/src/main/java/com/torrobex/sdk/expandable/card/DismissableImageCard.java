package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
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
