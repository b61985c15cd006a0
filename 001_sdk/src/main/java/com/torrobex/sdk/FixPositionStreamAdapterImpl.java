package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

/**
 * What a FixPositionStreamAdapter's proxy loads: its StreamHelper is the fixed-position kind, whose
 * converter gives the positions, and it answers the adapter's getAD calls through it.
 */
public class FixPositionStreamAdapterImpl {
    private Context context = null;
    private String placement = null;
    private StreamHelper.ADListener listener = null;
    private StreamHelper streamHelper = null;

    public FixPositionStreamAdapterImpl(Context context, String placement, StreamHelper.ADListener listener) {
        this.context = context;
        this.placement = placement;
        this.listener = listener;
    }

    public StreamHelper getStreamHelper() {
        // The helper is created lazily and registered with the adapter as its listener.
        if (streamHelper == null) {
            streamHelper = StreamHelper.getFixPositionStreamHelper(context, placement);
            streamHelper.setListener(listener);
        }
        return streamHelper;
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
