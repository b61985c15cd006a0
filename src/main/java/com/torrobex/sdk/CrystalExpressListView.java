/*
 * Routes scroll events to a CrystalExpressStreamAdapter and keeps ad rows from reaching the app's
 * listeners. setAdapter records whether the adapter is a stream adapter, and every listener setter
 * wraps the app's listener in one that reads that flag when each event fires. Because the flag is
 * read at event time, listeners set before setAdapter still follow a later adapter change. The
 * constructors install a default scroll listener, so forwarding works even when the app never sets
 * one.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that forwards scroll events to a CrystalExpressStreamAdapter and hides ad rows from the
 * app's click, long-click and selection listeners.
 */
public class CrystalExpressListView extends ListView {
    /**
     * Kept beside the copy held by ListView so the wrappers can cast it to the stream adapter when
     * an event arrives.
     */
    private ListAdapter adapter = null;
    /**
     * Read by every wrapper and by isAdPosition and isAdView. When false, every event passes
     * straight to the app's listener.
     */
    private boolean isStreamAdapter = false;

    public CrystalExpressListView(Context context) {
        super(context);
        // Each of the three constructors installs the default listener, whichever one the
        // framework or the app uses.
        this.installScrollListener();
    }

    public CrystalExpressListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.installScrollListener();
    }

    public CrystalExpressListView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.installScrollListener();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Checked once per setAdapter call; an adapter wrapped in another one disables all ad
        // handling.
        isStreamAdapter = (this.adapter == null ? false : (this.adapter instanceof CrystalExpressStreamAdapter));
        // The flag is set before the framework gets the adapter, so events the framework fires
        // during setAdapter already see the new value.
        super.setAdapter(adapter);
    }

    private void installScrollListener() {
        // Default listener, so the stream adapter receives scroll events even when the app sets
        // none.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isStreamAdapter) {
                    ((CrystalExpressStreamAdapter)adapter).onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isStreamAdapter) {
                    ((CrystalExpressStreamAdapter)adapter).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        // A null listener puts back the default one, so the stream adapter still gets scroll
        // events.
        if (listener == null) {
            // The default listener replaces the earlier wrapper, and with it the app's previous
            // scroll listener.
            installScrollListener();
            return;
        }

        // Only one wrapper is active at a time, so a second call drops the previously set app
        // listener.
        super.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The app's listener runs before the adapter's.
                listener.onScrollStateChanged(view, scrollState);
                if (isStreamAdapter) {
                    ((CrystalExpressStreamAdapter)adapter).onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (isStreamAdapter) {
                    ((CrystalExpressStreamAdapter)adapter).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            // Null is passed through unwrapped, which clears the click listener with no ad
            // filtering left behind.
            super.setOnItemClickListener(listener);
            return;
        }

        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks on ad rows never reach the app's listener.
                if (isAdPosition(position)) {
                    return;
                }
                // Position and id reach the app unchanged, as the framework reported them.
                listener.onItemClick(adapterView, view, position, id);
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        if (listener == null) {
            super.setOnItemLongClickListener(listener);
            return;
        }

        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (isAdPosition(position)) {
                    // Returning false leaves the long click on an ad row unconsumed.
                    return false;
                }

                // The app's return value decides whether the long click on a content row is
                // consumed.
                return listener.onItemLongClick(adapterView, view, position, id);
            }
        });
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(listener);
            return;
        }

        super.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // A selection that lands on an ad row is swallowed without calling
                // onNothingSelected, so the app keeps its previous selection state.
                if (isAdPosition(position)) {
                    return;
                }
                listener.onItemSelected(adapterView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Forwarded unchanged, since no position is involved.
                listener.onNothingSelected(adapterView);
            }
        });
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        if (listener == null) {
            super.setOnLongClickListener(listener);
            return;
        }

        // This is the view-level long-click listener, not the item one, so the check works on the
        // clicked view rather than a position.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Matches the view itself, not a position.
                if (isAdView(view)) {
                    return false;
                }
                return listener.onLongClick(view);
            }
        });
    }

    /**
     * Always false unless the adapter is a CrystalExpressStreamAdapter.
     */
    private boolean isAdPosition(int position) {
        boolean ad = false;
        // The cast only runs after isStreamAdapter is true, so a plain adapter never reaches it.
        if (isStreamAdapter && ((CrystalExpressStreamAdapter)adapter).isAd(position)) {
            ad = true;
        }
        return ad;
    }

    private boolean isAdView(View view) {
        boolean ad = false;
        // Uses the adapter's isAd overload that takes a view; it returns false for any adapter
        // that is not a stream adapter.
        if (isStreamAdapter && ((CrystalExpressStreamAdapter)adapter).isAd(view)) {
            ad = true;
        }
        return ad;
    }
}
