package com.torrobex.sdk;

import android.content.Context;

/**
 * The deferred converter of a stream tag: every position of the tag's serving range may ask for
 * an ad of the tag's placement, without blocking, and the position manager picks where it goes.
 * Frequency and range are the serving config's for the tag.
 */
public class DeferStreamConverterImpl implements StreamHelper.IStreamPlacementConverter {
    protected Context context = null;
    protected String tag = null;

    public DeferStreamConverterImpl(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * A new key for each helper of the tag, e.g. "feed_1700000000000".
     */
    @Override
    public String createHelperKey() {
        return tag + "_" + System.currentTimeMillis();
    }

    /**
     * Null when the server does not serve the tag.
     */
    @Override
    public String[] getAllPlacements() {
        return I2WAPI.getAllPlacementNamesByTagName(context, tag);
    }

    @Override
    public RequestInfo getRequestInfo(int position) {
        return I2WAPI.getRequestInfoByTagName(context, tag, position);
    }

    @Override
    public int getServingFrequency() {
        return I2WAPI.getServingFreq(context, tag);
    }

    @Override
    public int getStreamMinimumServingPosition() {
        return I2WAPI.getMinStreamPos(context, tag);
    }

    @Override
    public int getStreamMaximumServingPosition() {
        return I2WAPI.getMaxStreamPos(context, tag);
    }

    @Override
    public String toString() {
        return "[" + tag + "]";
    }
}
