package com.torrobex.sdk;

/**
 * Callbacks that receive the advertiser name for an ad click or an ad impression.
 */
public interface ADEventListener
{
	public void onAdClick(String advertiserName);

	public void onAdImpression(String advertiserName);
}
