package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter that passes ad placement, scroll tracking and lifecycle calls to the StreamHelper
 * that subclasses supply through getStreamHelper.
 */
public abstract class CrystalExpressStreamAdapter extends BaseAdapter
        implements AbsListView.OnScrollListener, StreamHelper.ADListener {
    protected Context context = null;
    protected String placement = null;
    protected StreamHelper streamHelper = null;

    public CrystalExpressStreamAdapter(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    public abstract View getAD(int index);

    public abstract View getAD(int index, int i);

    public abstract StreamHelper getStreamHelper();

    public void preroll() {
    }

    public void setActive() {
        this.getStreamHelper().setActive();
    }

    public void onPause() {
        this.getStreamHelper().onPause();
    }

    public void onResume() {
        this.getStreamHelper().onResume();
    }

    public void release() {
        // Reads the field directly rather than calling getStreamHelper, so a helper must already
        // exist when this is called.
        streamHelper.release();
        // Subclasses that create the helper lazily build a new one on the next call.
        streamHelper = null;
    }

    public void reset() {
        this.getStreamHelper().reset();
    }

    public boolean isAd(int position) {
        return this.getStreamHelper().isAd(position);
    }

    public boolean isAd(View v) {
        return this.getStreamHelper().isAd(v);
    }

    public List<Integer> getAddedPosition() {
        return this.getStreamHelper().getAddedPosition();
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Ad rows take their view type from the helper, and every type must be below
        // getViewTypeCount.
        if (this.isAd(position) == true) {
            return this.getStreamHelper().getItemViewType(position);
        }
        return super.getItemViewType(position);
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        this.getStreamHelper().onScroll(
                view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.getStreamHelper().onScrollStateChanged(view, scrollState);
    }
}
