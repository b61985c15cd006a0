package com.torrobex.sdk;

/**
 * Callbacks receive the placement string; impressions and clicks arrive as separate events.
 */
public interface ADEventListener {

	/**
	 * AD被观看到时将会呼叫该事件。
	 */
	public void onAdImpression(String placement);

	/**
	 * AD被点击时将会呼叫该事件。
	 * 
	 * @param placement
	 *            广告位置的类型。
	 * 
	 * @param url
	 *            被点击的AD带领使用者前往的网址。
	 */
	public void onAdClick(String placement, String url);
}
