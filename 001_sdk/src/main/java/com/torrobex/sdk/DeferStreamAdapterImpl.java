package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

/**
 * Stream adapter that builds its StreamHelper with the two-argument constructor.
 */
public abstract class DeferStreamAdapterImpl extends CrystalExpressStreamAdapter {

    public DeferStreamAdapterImpl(Context context, String placement) {
        super(context, placement);
    }

    @Override
    public StreamHelper getStreamHelper() {
        // The helper is created on first use, recreated after release, and registered with this
        // adapter as its listener.
        if (streamHelper == null) {
            streamHelper = new StreamHelper(context, placement);
            streamHelper.setListener(this);
        }
        return streamHelper;
    }

    /**
     * The minimum position where ads can show.
     */
    abstract public int getDefaultMinPosition(int position);

    /* (non-Javadoc)
     * @see com.torrobex.sdk.CrystalExpressStreamAdapter#getAD(int)
     */
    @Override
    public View getAD(int index) {
        return getStreamHelper().getAD(index);
    }

    /* (non-Javadoc)
     * @see com.torrobex.sdk.CrystalExpressStreamAdapter#getAD(int, int)
     */
    @Override
    public View getAD(int index, int position) {
        return getStreamHelper().getAD(index, position);
    }
}
