package com.torrobex.sdk.pager;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.expandable.card.ProgressListener;

/**
 * What the pages and the pager of the splash ask of their controller.
 */
public interface PageCallbacks {
    /**
     * The user holds the pager: the auto-slide stops.
     */
    void onPause();

    void onResume();

    /**
     * A page asks the splash to close.
     */
    void dismiss();

    int getCurrentPage();

    /**
     * The card of a page reported an event (impression, click, mute, unmute, replay).
     */
    void onAdEvent(EventType event);

    /**
     * The host's observer of the video of a page's card, or null.
     */
    ProgressListener getVideoListener();

    void registerPage(int index, PageView page);
}
