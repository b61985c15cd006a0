package com.torrobex.sdk.pager;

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

    void registerPage(int index, PageView page);
}
