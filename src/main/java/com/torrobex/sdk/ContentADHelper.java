package com.torrobex.sdk;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.ContentAdHelperProxy;

/**
 * Public wrapper over ContentAdHelperProxy. It also acts as a ViewPager page-change listener,
 * passing every page event to the proxy.
 */
public class ContentADHelper implements ViewPager.OnPageChangeListener {
	
	private ContentAdHelperProxy helper = null;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 *            ContentADHelper所会使用的Activity。
	 * 
	 * @param adplace
	 *            传入此广告的版位。
	 */
	public ContentADHelper(Activity activity, String adplace) {
		helper = new ContentAdHelperProxy(SdkManager.getInstance(activity), activity, adplace);
	}
	
	/**
	 * 设置该广告版位状态为启用状态。
	 */
	public void setActive() {
		if (helper != null) {
			helper.setActive();
		}
	}
	
	/**
	 * destroy and the requestAD overloads synchronize on this object, so a request cannot overlap
	 * destroy. setActive, start, stop and the page callbacks are not synchronized.
	 */
	public synchronized void destroy() {
		if (helper != null) {
			helper.destroy();
		}
	}
	
	/**
	 * Returns Ad View
	 * 
	 * @param index
	 *            the page index.
	 * 
	 * @return the AD's View
	 */
	public synchronized View requestAD(int index) {
		if (helper != null) {
			return helper.requestAd(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns Ad View
	 * 
	 * @param index
	 *            the page index.
	 * @param isAutoPlay
	 * 
	 * @return the AD's View
	 */
	public synchronized View requestAD(int index, boolean isAutoPlay) {
		// Each overload calls a differently named proxy method. Keep that mapping when adding one.
		if (helper != null) {
			return helper.requestAdWithFlag(index, isAutoPlay);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns Ad View
	 * 
	 * @param index
	 *            the page index.
	 * @param width
	 * @param isAutoPlay
	 * 
	 * @return the AD's View
	 */
	public synchronized View requestAD(int index, int width, boolean isAutoPlay) {
		if (helper != null) {
			return helper.requestAdWithSize(index, width, isAutoPlay);
		} else {
			return null;
		}
	}
	
	public void start() {
		if (helper != null) {
			helper.start();
		}
	}
	
	public void stop() {
		if (helper != null) {
			helper.stop();
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int pageScrollState) {
		if (helper != null) {
			helper.onPageScrollStateChanged(pageScrollState);
		}
	}
	
	@Override
	public void onPageScrolled(int pageIndex, float pageScrollPositionOffset, int pageScrollPositionInPixels) {
		if (helper != null) {
			helper.onPageScrolled(pageIndex, pageScrollPositionOffset, pageScrollPositionInPixels);
		}
	}
	
	@Override
	public void onPageSelected(int pageIndex) {
		if (helper != null) {
			helper.onPageSelected(pageIndex);
		}
	}
}
