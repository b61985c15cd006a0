package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

/**
 * Stream adapter that builds its StreamHelper with the third argument set to true.
 */
public abstract class FixPositionStreamAdapterImpl extends CrystalExpressStreamAdapter {
    private int[] fixPositions = null;

    public FixPositionStreamAdapterImpl(Context context, String placement) {
        super(context, placement);
    }

    @Override
    public StreamHelper getStreamHelper() {
        // The helper is created lazily and registered with this adapter as its listener.
        if (streamHelper == null) {
            streamHelper = new StreamHelper(context, placement, true);
            streamHelper.setListener(this);
        }
        return streamHelper;
    }

    /**
     * You can specify one or multiple ad positions with this function.
     *
     * @param positions : int array containing all position
     */
    abstract public void setFixPositions(int[] positions);

    /* (non-Javadoc)
     * @see com.torrobex.sdk.CrystalExpressStreamAdapter#getAD(int)
     */
    @Override
    public View getAD(int index) {
        if (fixPositions == null) {
            return null;
        }
        return null;
    }

    @Override
    public View getAD(int index, int position) {
        if (fixPositions == null) {
            return null;
        }

        return getStreamHelper().getAD(index, position);
    }
}
