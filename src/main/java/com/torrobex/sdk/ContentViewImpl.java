package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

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
 * renderer, those calls do nothing. A ContentView's proxy hands in that view as the layout the card
 * goes into; a content ad helper hands in none, and the card goes into this view.
 */
public class ContentViewImpl extends RelativeLayout {
    private String placementId = null;
    private String slotKey = null;
    private long shownAt = 0l;

    private ADProfile profile = null;
    private StreamHelper.TransientProperties properties = null;
    private Activity activity = null;
    private RelativeLayout layout = null;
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

    public ContentViewImpl(Context context, RelativeLayout layout) {
        super(context);

        // The context must be an Activity, otherwise this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.layout = layout == null ? this : layout;
    }

    /**
     * Binds the ad (data is its ADProfile) and builds its card in the default body width, whatever
     * the position (the view's place in the app's list). The host starts the card, so autoPlay is
     * not used here.
     */
    public void initProperties(String pageKey, String adPlace, Object data,
            StreamHelper.TransientProperties meta, int position, boolean autoPlay) {
        // After destroy the activity is null, so initProperties does nothing.
        if (this.activity == null) {
            return;
        }

        // A view bound again to another ad drops the old ad's card, and the new ad's is built below.
        if (this.renderer != null && this.profile != data) {
            this.renderer.stop();
            this.renderer.release();
            this.layout.removeAllViews();
            this.renderer = null;
        }

        this.placementId = adPlace;
        this.slotKey = pageKey;
        this.profile = (ADProfile) data;
        this.properties = meta;
        this.shownAt = System.currentTimeMillis();

        // The renderer is built once per ad. Later calls for the same ad update the fields, but the
        // renderer keeps the meta from the first call.
        if (this.renderer == null) {
            CardFactory factory = CardFactoryRegistry.getFactory(this.profile.getFormat());
            // With no factory for the type, renderer stays null and every forwarded call is a
            // no-op.
            if (factory != null) {
                this.renderer = (ExpandableCard) factory.create(
                        activity, AdFormat.STREAM, this.profile, this.listener);
                this.renderer.setPlacementId(this.placementId);
                this.renderer.setProperties(meta);
                this.renderer.attachTo(this.layout);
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
     * The renderer reference is kept after destroy. Only the activity is cleared, which makes
     * later initProperties calls no-ops.
     */
    public void destroy() {
        if (this.renderer != null) {
            this.renderer.stop();
            this.renderer.release();
        }

        if (this.activity != null) {
            try {
                this.layout.removeAllViews();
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
            this.renderer.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (this.renderer != null) {
            this.renderer.setBackgroundResource(resid);
        }
    }

    public void stop() {
        // Logs only in develop mode and only when the renderer's call returns true. stop() always
        // runs when a renderer exists.
        if (this.renderer != null && this.renderer.stop() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView Stop[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    public void start() {
        if (this.renderer != null && this.renderer.start() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView Start[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    public void onShow() {
        if (this.renderer != null && this.renderer.show() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView onShow[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    public void onHide() {
        if (this.renderer != null && this.renderer.hide() && SdkSettings.isDevelop) {
            Logger.warn(String.format("ContentView onHide[%d][p_%d]",
                    this.profile.getId(), this.properties.getPosition()));
        }
    }

    /**
     * Stops the card; it is kept until destroy.
     */
    public void reset() {
        stop();
        onHide();
    }

    public int getADID() {
        return this.profile == null ? 0 : this.profile.getId();
    }

    public boolean hasVideoContent() {
        return this.profile != null && ADProfile.Format.isVideo(this.profile.getFormat());
    }

    public StreamHelper.TransientProperties getProps() {
        return this.properties;
    }

    public String getKey() {
        return this.slotKey;
    }

    /**
     * The time the ad was last bound or touched, in ms.
     */
    public long getLeastUsedTime() {
        return this.shownAt;
    }

    public void touch() {
        this.shownAt = System.currentTimeMillis();
    }

    /**
     * The ad of this page key at this position.
     */
    public boolean isMatchPageKey(String pageKey, int position) {
        return pageKey != null && pageKey.equals(this.slotKey)
                && this.properties != null && this.properties.getPosition() == position;
    }

    /**
     * The ad of this page key lies among the visibleItemCount items from firstVisibleItem on.
     */
    public boolean isVisible(String pageKey, int firstVisibleItem, int visibleItemCount) {
        return pageKey != null && pageKey.equals(this.slotKey) && this.properties != null
                && this.properties.getPosition() >= firstVisibleItem
                && this.properties.getPosition() < firstVisibleItem + visibleItemCount;
    }
}
