/*
 * Receives a loaded ad with its key and request info, or an error code.
 */
package com.torrobex.sdk;

public interface ADHelperListener {

	/**
	 * 	当AD资料已准备好被显示时，将会呼叫该方法。
	 */
	public void onADLoaded(String key, Object ad, RequestInfo requestInfo);
	
	/**
	 * 	当发生任何错误时呼叫该方法
	 */
	public void onFailed(Object view, int error);
}
