/*
 * Supplies stream placement data to StreamHelper by delegating each IStreamPlacementConverter
 * method to a DeferStreamConverterProxy created from the shared SdkManager, the context and the
 * placement.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.DeferStreamConverterProxy;

public class DeferStreamConverter implements StreamHelper.IStreamPlacementConverter {
	
	/**
	 * Set only in the constructor; the null branches below return fixed fallbacks.
	 */
	private DeferStreamConverterProxy helper = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            Activity or Context.
	 * 
	 * @param placement
	 *            Placement of this Converter.
	 */
	public DeferStreamConverter(Context context, String placement) {
		helper = new DeferStreamConverterProxy(SdkManager.getInstance(context), context, placement);
	}
	
	@Override
	public RequestInfo getRequestInfo(int position) {
		if (helper != null) {
			return helper.getRequestInfo(position);
		}
		return null;
	}
	
	@Override
	public String createHelperKey() {
		if (helper != null) {
			return helper.createHelperKey();
		}
		return "";
	}
	
	@Override
	public int getServingFrequency() {
		if (helper != null) {
			return helper.getServingFrequency();
		}
		// Fallbacks without a proxy: 7 here, 2 for the minimum and 100000 for the maximum serving
		// position, the same as FixPositionStreamConverter.
		return 7;
	}
	
	@Override
	public int getStreamMinimumServingPosition() {
		if (helper != null) {
			return helper.getStreamMinimumServingPosition();
		}
		return 2;
	}
	
	@Override
	public int getStreamMaximumServingPosition() {
		if (helper != null) {
			return helper.getStreamMaximumServingPosition();
		}
		return 100000;
	}
	
	@Override
	public String[] getAllPlacements() {
		if (helper != null) {
			return helper.getAllPlacements();
		}
		// The fallback is null, not an empty array, so callers must check before iterating.
		return null;
	}
	
	@Override
	public String toString() {
		if (helper != null) {
			return helper.toString();
		}
		return "";
	}
}
