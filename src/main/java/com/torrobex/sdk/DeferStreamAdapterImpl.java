package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

/**
 * What a DeferStreamAdapter's proxy loads: it builds the adapter's StreamHelper with the
 * two-argument constructor, the deferred kind, and answers the adapter's getAD calls through it.
 */
public class DeferStreamAdapterImpl {
    private Context context = null;
    private String placement = null;
    private StreamHelper.ADListener listener = null;
    private StreamHelper streamHelper = null;

    public DeferStreamAdapterImpl(Context context, String placement, StreamHelper.ADListener listener) {
        this.context = context;
        this.placement = placement;
        this.listener = listener;
    }

    public StreamHelper getStreamHelper() {
        // The helper is created on first use and registered with the adapter as its listener.
        if (streamHelper == null) {
            streamHelper = createStreamHelper(context, placement);
            streamHelper.setListener(listener);
        }
        return streamHelper;
    }

    /**
     * The deferred kind; the fixed-position adapter's impl builds its own kind.
     */
    protected StreamHelper createStreamHelper(Context context, String placement) {
        return new StreamHelper(context, placement);
    }

    public View getAD(int index) {
        return getStreamHelper().getAD(index);
    }

    public View getAD(int index, int position) {
        return getStreamHelper().getAD(index, position);
    }

    public View getAD(int index, boolean isAutoPlay) {
        return getStreamHelper().getAD(index, isAutoPlay);
    }

    public View getAD(int index, boolean isAutoPlay, long timeout) {
        return getStreamHelper().getAD(index, isAutoPlay, timeout);
    }

    public View getAD(int index, long timeout) {
        return getStreamHelper().getAD(index, timeout);
    }

    public View getAD(int index, int position, long timeout) {
        return getStreamHelper().getAD(index, position, timeout);
    }
}
