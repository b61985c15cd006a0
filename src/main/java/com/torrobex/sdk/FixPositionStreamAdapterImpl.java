package com.torrobex.sdk;

import android.content.Context;

/**
 * What a FixPositionStreamAdapter's proxy loads: the deferred adapter's impl with the
 * fixed-position kind of StreamHelper, whose converter gives the positions.
 */
public class FixPositionStreamAdapterImpl extends DeferStreamAdapterImpl {

    public FixPositionStreamAdapterImpl(Context context, String placement, StreamHelper.ADListener listener) {
        super(context, placement, listener);
    }

    @Override
    protected StreamHelper createStreamHelper(Context context, String placement) {
        return StreamHelper.getFixPositionStreamHelper(context, placement);
    }
}
