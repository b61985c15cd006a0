package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.FixPositionStreamAdapterProxy;

/**
 * Adapter whose StreamHelper and ad views come from FixPositionStreamAdapterProxy. Unlike
 * DeferStreamAdapter, it asks subclasses for no minimum position.
 */
public abstract class FixPositionStreamAdapter extends CrystalExpressStreamAdapter {
	
	private FixPositionStreamAdapterProxy helper = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            Activity or Context.
	 * 
	 * @param placement
	 *            Placement of this Adapter.
	 */
	public FixPositionStreamAdapter(Context context, String placement) {
		super(context, placement);
		// The proxy receives this adapter before any subclass constructor body and field
		// initializers have run.
		helper = new FixPositionStreamAdapterProxy(SdkManager.getInstance(context), context, placement, this);
	}
	
	@Override
	public StreamHelper getStreamHelper() {
		if (helper != null) {
			return helper.getStreamHelper();
		}
		return null;
	}
	
	/**
	 * Get the AD View on specified position
	 * 
	 * @param p
	 *            View position
	 * 
	 * @return Ad View to be inserted
	 */
	public View getAD(int p) {
		// All getAD overloads return null when there is no proxy.
		if (helper != null) {
			return helper.getAd(p);
		}
		return null;
	}
	
	/**
	 * Get the AD View on specified position
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param layoutMode
	 *            Run-time layout option.
	 * 
	 * @return Ad View to be inserted
	 */

	public View getAD(int p, int layoutMode) {
		// Each overload calls a differently named proxy method. Keep that mapping when adding one.
		if (helper != null) {
			return helper.getAdAt(p, layoutMode);
		}
		return null;
	}
	
	/**
	 * Get the AD View on specified position.
	 * 
	 * @param p
	 *            View position
	 * 
	 * @param isAutoPlay
	 *            do auto-play video or not
	 * 
	 * @return Ad View to be inserted
	 */
	public View getAD(int p, boolean isAutoPlay) {
		if (helper != null) {
			return helper.getAdFlagged(p, isAutoPlay);
		}
		return null;
	}
	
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
	public View getAD(int p, long timeout) {
		// Only the second parameter's type separates this from the layoutMode overload. getAD(5,
		// 1) selects layoutMode, while getAD(5, 1L) selects this timeout version.
		if (helper != null) {
			return helper.getAdTimed(p, timeout);
		}
		return null;
	}
	
	/**
	 * Get the AD View on specified position.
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
	public View getAD(int p, boolean isAutoPlay, long timeout) {
		if (helper != null) {
			return helper.getAdTimedFlagged(p, isAutoPlay, timeout);
		}
		return null;
	}
	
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
	public View getAD(int p, int layoutMode, long timeout) {
		if (helper != null) {
			return helper.getAdIndexedTimed(p, layoutMode, timeout);
		}
		return null;
	}
}
