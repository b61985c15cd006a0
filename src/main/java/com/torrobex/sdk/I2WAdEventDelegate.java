package com.torrobex.sdk;

public interface I2WAdEventDelegate {
    public void onStartAd();

    public void onEnableViewPager();

    public void onDisableViewPager();

    public void onCloseAd();

    public void onTouchDown();

    public void onTouchUp();

    /**
     * Registers listener for events of the page numbered pageIndex.
     */
    public void setOnPageEventListener(int pageIndex, final PageEventListener listener);

    public int getActivePageIndex();
}
