package com.torrobex.sdk;

import android.content.Context;

/**
 * The fixed-position converter of a stream tag: only the fixed positions ask for an ad, and they
 * block, so the ad goes where it was asked for. The first is the minimum serving position, then
 * one after every frequency rows.
 */
public class FixPositionStreamConverterImpl extends DeferStreamConverterImpl {

    public FixPositionStreamConverterImpl(Context context, String tag) {
        super(context, tag);
    }

    /**
     * With minimum 3 and frequency 4, list positions 2, 7, 12, ... ask; the others give null.
     */
    @Override
    public RequestInfo getRequestInfo(int position) {
        RequestInfo info = super.getRequestInfo(position);
        int offset = position + 1 - getStreamMinimumServingPosition();
        if (info == null || offset < 0 || offset % (getServingFrequency() + 1) != 0) {
            return null;
        }
        info.setBlocking(true);
        return info;
    }
}
