package com.torrobex.sdk.pager;

/**
 * A page of the splash pager as its controller sees it.
 */
public interface PageView {
    /**
     * True when the page used the press; else the splash closes.
     */
    boolean onBackPressed();

    /**
     * True when the page used the close; else the splash closes.
     */
    boolean onCloseClicked();

    void onStart();

    void onPause();

    void onSelected(int index);

    void onScrollStateChanged(int state);
}
