package com.torrobex.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.expandable.card.CardFactory;
import com.torrobex.sdk.expandable.card.CardFactoryRegistry;
import com.torrobex.sdk.expandable.card.ExpandableCard;
import com.torrobex.sdk.util.Logger;

/**
 * Hosts a stream card and forwards visibility, playback and background calls to it. Without a
 * renderer, those calls do nothing.
 */
public class ContentLayout extends RelativeLayout {
    private String placementId = null;
    private String slotKey = null;
    private long shownAt = 0l;

    private ADProfile profile = null;
    private StreamHelper.TransientProperties properties = null;
    private Activity activity = null;
    private ExpandableCard renderer = null;

    private CardFactory.CardEventListener listener = new CardFactory.CardEventListener() {

        @Override
        public void onStart() {
            reportEvent(EventType.IMPRESSION);
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onClick() {
            reportEvent(EventType.CLICK);
        }

        @Override
        public void onMute() {
            reportEvent(EventType.MUTE);
        }

        @Override
        public void onUnmute() {
            reportEvent(EventType.UNMUTE);
        }

        @Override
        public void onReplay() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }
        
    };

    public ContentLayout(Context context) {
        super(context);

        // The context must be an Activity, otherwise this cast throws ClassCastException.
        this.activity = (Activity) context;
    }

    public void bind(String group, String key, ADProfile info, StreamHelper.TransientProperties meta) {
        // After release the activity is null, so bind does nothing.
        if (this.activity == null) {
            return;
        }

        this.placementId = group;
        this.slotKey = key;
        this.profile = info;
        this.properties = meta;
        this.shownAt = System.currentTimeMillis();

        // The renderer is built only once. Later binds update the fields, but the renderer keeps
        // the profile and meta from the first bind.
        if (this.renderer == null) {
            CardFactory factory = CardFactoryRegistry.getFactory(this.profile.getFormat());
            // With no factory for the type, renderer stays null and every forwarded call is a
            // no-op.
            if (factory != null) {
                this.renderer = (ExpandableCard) factory.create(
                        activity, AdFormat.STREAM, this.profile, this.listener);
                this.renderer.setPlacementId(this.placementId);
                this.renderer.setProperties(meta);
                this.renderer.attachTo(this);
            }
        }
    }

    public void setPosition(int position) {
        if (this.renderer != null) {
            // The position is passed to the renderer as its body width.
            this.renderer.setBodyWidth(position);
        }
    }

    private void reportEvent(EventType type) {
        if (this.profile == null) {
            return;
        }

        AdManager mgr = AdManager.getInstance(this.activity);
        // Events always carry position 1 and the properties key as session. Properties must have
        // been set by bind.
        mgr.trackEvent(this.profile.getId(), 1, placementId, this.properties.getKey(), "*", type);
    }

    /**
     * The renderer reference is kept after release. Only the activity is cleared, which makes
     * later binds no-ops.
     */
    public void release() {
        if (this.renderer != null) {
            this.renderer.stop();
            this.renderer.release();
        }

        if (this.activity != null) {
            try {
                this.removeAllViews();
            } catch (Exception e) {
                if (SdkSettings.isDevelop) {
                    Logger.error(e);
                }
            }

            this.activity = null;
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (this.renderer != null) {
            this.renderer.setBackgroundColor(color);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        if (this.renderer != null) {
            this.renderer.setBackground(background);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (this.renderer != null) {
            this.renderer.setBackgroundDrawable2(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (this.renderer != null) {
            this.renderer.setBackgroundResource(resid);
        }
    }

    public void logStop() {
        // Logs only in develop mode and only when the renderer's call returns true. stop() always
        // runs when a renderer exists.
        if (this.renderer != null && this.renderer.stop() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView Stop[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    public void logStart() {
        if (this.renderer != null && this.renderer.start() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView Start[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    public void logShow() {
        if (this.renderer != null && this.renderer.show() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView onShow[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    public void logHide() {
        if (this.renderer != null && this.renderer.hide() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView onHide[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }
}
