package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.expandable.card.CardFactory;
import com.torrobex.sdk.expandable.card.CardFactoryRegistry;
import com.torrobex.sdk.expandable.card.ExpandableCard;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;

/**
 * What an InstreamADView's proxy loads: it shows a stream ad's card in that view and passes the
 * view's calls on to the card. The card's start counts an impression and its taps clicks, tracked
 * for the ad's place in the list of its placement.
 */
public class InstreamADViewImpl {
    private Activity activity = null;
    private RelativeLayout layout = null;

    private int place = 0;
    private String placement = null;
    private String key = null;
    private ADProfile profile = null;
    private StreamHelper.TransientProperties properties = null;
    private long usedAt = 0;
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

    /**
     * The context must be an Activity; the card is added to the layout.
     */
    public InstreamADViewImpl(Context context, RelativeLayout layout) {
        this.activity = (Activity) context;
        this.layout = layout;
    }

    /**
     * Binds the ad: its place among the helper's ads, its placement, the helper key, the profile
     * and the slot's properties. The card is built once, in the given body width (MATCH_PARENT for
     * the default one); it decides its own playback, so autoPlay is not used.
     */
    public void initProperties(int place, String placement, String key, Object profile,
            StreamHelper.TransientProperties properties, int bodyWidth, boolean autoPlay) {
        this.place = place;
        this.placement = placement;
        this.key = key;
        this.profile = (ADProfile) profile;
        this.properties = properties;
        touch();

        if (this.renderer == null) {
            CardFactory factory = CardFactoryRegistry.getFactory(this.profile.getFormat());
            if (factory != null) {
                this.renderer = (ExpandableCard) factory.create(
                        activity, AdFormat.STREAM, this.profile, this.listener);
                this.renderer.setProperties(properties);
                this.renderer.setPosition(place);
                this.renderer.attachTo(layout);
                this.renderer.setBodyWidth(bodyWidth);
            }
        }
    }

    private void reportEvent(EventType type) {
        AdManager.getInstance(activity).trackEvent(profile.getId(), place, placement, properties.getKey(), "*", type);
    }

    public void start() {
        if (renderer != null) {
            renderer.start();
        }
    }

    public void stop() {
        if (renderer != null) {
            renderer.stop();
        }
    }

    public void onShow() {
        if (renderer != null) {
            renderer.show();
        }
    }

    public void onHide() {
        if (renderer != null) {
            renderer.hide();
        }
    }

    /**
     * Another helper's list took over: the ad stops until it is revealed again.
     */
    public void reset() {
        stop();
        onHide();
    }

    public void destroy() {
        reset();
        if (renderer != null) {
            renderer.release();
        }
        layout.removeAllViews();
    }

    public int getADID() {
        return profile == null ? 0 : profile.getId();
    }

    public boolean hasVideoContent() {
        return profile != null && ADProfile.Format.isVideo(profile.getFormat());
    }

    public StreamHelper.TransientProperties getProps() {
        return properties;
    }

    public String getKey() {
        return key;
    }

    /**
     * The time the ad was last bound or reused, in ms.
     */
    public long getLeastUsedTime() {
        return usedAt;
    }

    public void touch() {
        usedAt = System.currentTimeMillis();
    }

    /**
     * The helper's ad at this list position.
     */
    public boolean isMatchPageKey(String key, int position) {
        return key != null && key.equals(this.key) && properties != null && properties.getPosition() == position;
    }

    /**
     * The helper's ad within the list positions first to last.
     */
    public boolean isVisible(String key, int first, int last) {
        return key != null && key.equals(this.key) && properties != null
                && properties.getPosition() >= first && properties.getPosition() <= last;
    }

    public void setBackgroundColor(int color) {
        if (renderer != null) {
            renderer.setBackgroundColor(color);
        }
    }

    public void setBackgroundDrawable(Drawable background) {
        if (renderer != null) {
            renderer.setBackgroundDrawable(background);
        }
    }

    public void setBackgroundResource(int resid) {
        if (renderer != null) {
            renderer.setBackgroundResource(resid);
        }
    }
}
