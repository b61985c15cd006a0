package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter base that mixes ads into a stream. Ad checks, lifecycle calls and scroll events are
 * all passed to the StreamHelper the subclass returns.
 */
public abstract class CrystalExpressStreamAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        StreamHelper.ADListener {
	
	/**
	 * Kept for subclasses. The base class itself does not read them.
	 */
	protected Context context = null;
	protected String placement = null;
	protected StreamHelper streamHelper = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            Activity or Context.
	 * 
	 * @param placement
	 *            Placement of this Adapter.
	 */
	public CrystalExpressStreamAdapter(Context context, String placement) {
		this.context = context;
		this.placement = placement;
	}
	
	/**
	 * Null before the core is loaded: the list and lifecycle calls here then do nothing and no row is
	 * an ad; only getAddedPosition requires a non-null helper.
	 */
	public abstract StreamHelper getStreamHelper();
	
	/**
	 * Get the AD View on specified position
	 * 
	 * @param p
	 *            View position
	 * 
	 * @return Ad View to be inserted
	 */
	public abstract View getAD(int p);
	
	/**
	 * Get the AD View on specified position
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param isAutoPlay
	 *            do auto-play video or not
	 * 
	 * @return Ad View to be inserted
	 */
	public abstract View getAD(int p, boolean isAutoPlay);
	
	/**
	 * Get the AD View on specified position
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param timeout
	 *            timeout for loading the AD
	 * 
	 * @return Ad View to be inserted
	 */
	public abstract View getAD(int p, long timeout);
	
	/**
	 * Get the AD View on specified position
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param isAutoPlay
	 *            do auto-play video or not
	 * 
	 * @param timeout
	 *            timeout for loading the AD
	 * 
	 * @return Ad View to be inserted
	 */
	public abstract View getAD(int p, boolean isAutoPlay, long timeout);
	
	/**
	 * Get the AD View on specified position.
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param layoutMode
	 *            Run-time layout option.
	 * 
	 * @return Ad View to be inserted
	 */
	public abstract View getAD(int p, int layoutMode);
	
	/**
	 * Get the AD View on specified position.
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param layoutMode
	 *            Run-time layout option.
	 * 
	 * @param timeout
	 *            timeout for loading the AD
	 * 
	 * @return Ad View to be inserted
	 */
	public abstract View getAD(int p, int layoutMode, long timeout);
	
	/**
	 * Does nothing by default.
	 */
	public void preroll() {}
	
	/**
	 * Set this adapter is active to load ad.
	 */
	public void setActive() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().setActive();
		}
	}
	
	public void onPause() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().onPause();
		}
	}
	
	public void onResume() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().onResume();
		}
	}
	
	public void release() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().release();
		}
		// Subclasses that create the helper lazily build a new one on the next call.
		streamHelper = null;
	}
	
	/**
	 * Reset stream helper.
	 */
	public void reset() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().reset();
		}
	}
	
	/**
	 * False while there is no helper, before the core is loaded; getItemViewType asks it for every row.
	 */
	public boolean isAd(int p) {
		return this.getStreamHelper() != null && this.getStreamHelper().isAd(p);
	}
	
	public boolean isAd(View v) {
		return this.getStreamHelper() != null && this.getStreamHelper().isAd(v);
	}
	
	/**
	 * Positions where the helper has inserted ads.
	 */
	public List<Integer> getAddedPosition() {
		return this.getStreamHelper().getAddedPosition();
	}
	
	public void onRecreate() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().onRecreate();
		}
	}
	
	/**
	 * Guarded like onRecreate, so it can be called when getStreamHelper returns null.
	 */
	public void clearAddedAd() {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().clearAddedAd();
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// Ad rows take their view type from the helper. Content rows fall back to BaseAdapter,
		// which returns 0.
		if (isAd(position)) {
			return this.getStreamHelper().getItemViewType(position);
		}
		return super.getItemViewType(position);
	}
	
	/**
	 * These reach the helper only if this adapter is registered as the list's scroll listener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (this.getStreamHelper() != null) {
			this.getStreamHelper().onScrollStateChanged(view, scrollState);
		}
	}
}
