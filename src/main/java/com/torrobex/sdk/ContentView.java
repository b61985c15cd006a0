/*
 * A RelativeLayout whose behaviour lives in a ContentViewProxy built from the shared SdkManager,
 * the context and this view. Each public method forwards to that proxy; without a proxy it returns
 * a neutral value such as 0, false or null, or does nothing. Callers set the view up with
 * initProperties, then use touch, getLeastUsedTime, getKey, isMatchPageKey and isVisible while it
 * is reused in a list; reset and destroy end that use.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.ContentViewProxy;

/**
 * Needed because setBackgroundDrawable, overridden below, is a deprecated View method.
 */
@SuppressWarnings("deprecation")
public class ContentView extends RelativeLayout {
	
	/**
	 * Assigned only in the constructor, after super(context) returns; any override called before
	 * that sees null and does nothing.
	 */
	private ContentViewProxy helper = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            ContentView所会使用对context。
	 */
	public ContentView(Context context) {
		super(context);
		// The proxy is handed this layout itself, so its work targets this view.
		helper = new ContentViewProxy(SdkManager.getInstance(context), context, this);
	}
	
	public void stop() {
		if (helper != null) {
			helper.stop();
		}
	}
	
	public void start() {
		if (helper != null) {
			helper.start();
		}
	}
	
	public void onShow() {
		if (helper != null) {
			helper.onShow();
		}
	}
	
	public void onHide() {
		if (helper != null) {
			helper.onHide();
		}
	}
	
	/**
	 * 初始化ContentView的属性。
	 * 
	 * @param pageKey
	 *            在RecyclerView中设定该ContentView的pageKey。
	 * 
	 * @param adPlace
	 *            在RecyclerView中设定该ContentView的广告版位。
	 * 
	 * @param data
	 *            在RecyclerView中设定该ContentView的资料提供者。
	 * 
	 * @param transientProps
	 *            在RecyclerView中设定该ContentView的transientProps。
	 * 
	 * @param position
	 *            在RecyclerView中该ContentView所放置的position。
	 * 
	 * @param isAutoPlay
	 *            在RecyclerView中设定该ContentView的isAutoPlay。
	 */
	public void initProperties(String pageKey, String adPlace, Object data, StreamHelper.TransientProperties transientProps, int position, boolean isAutoPlay) {
		if (helper != null) {
			// All six values go to the proxy unchanged; this class stores none of them.
			helper.initProperties(pageKey, adPlace, data, transientProps, position, isAutoPlay);
		}
	}
	
	/**
	 * 取得AD的id。
	 * 
	 * @return AD的id。
	 */
	public int getADID() {
		if (helper == null) {
			// Without a proxy the id is 0, so 0 does not mark a loaded ad.
			return 0;
		}
		return helper.getAdid();
	}
	
	/**
	 * 若此AD含有影片则回传true，否则回传false。
	 * 
	 * @return 若此AD含有影片则回传true，否则回传false。
	 */
	public boolean hasVideoContent() {
		if (helper != null) {
			return helper.hasVideoContent();
		} else {
			return false;
		}
	}
	
	/**
	 * 回传在RecyclerView中用来作为ContentView的辨识。
	 * 
	 * @return 回传在RecyclerView中用来作为ContentView的辨识。
	 */
	public StreamHelper.TransientProperties getProps() {
		if (helper == null) {
			return null;
		}
		return helper.getProps();
	}
	
	/**
	 * 取得该ContentView最久没被使用过的时间，用来在RecyclerView中决定资源回收。
	 * 
	 * @return 取得该ContentView最久没被使用过的时间。
	 */
	public long getLeastUsedTime() {
		if (helper == null) {
			return 0;
		}
		return helper.getLeastUsedTime();
	}
	
	/**
	 * 更新该ContentView的使用时间。
	 */
	public void touch() {
		if (helper != null) {
			helper.touch();
		}
	}
	
	/**
	 * 取得该ContentView在RecyclerView中的用来作为辨识是否为相同ContentView的key。
	 * 
	 * @return 取得该ContentView在RecyclerView中的用来作为辨识是否为相同ContentView的key。
	 */
	public String getKey() {
		if (helper != null) {
			return helper.getKey();
		} else {
			return null;
		}
	}
	
	/**
	 * 如果ContentView原先的pageKey与传入的pageKey相同则回传true，否则回传false。
	 * 
	 * @param pageKey
	 *            传入用来检查的pageKey。
	 * 
	 * @return 如果ContentView原先的pageKey与传入的pageKey相同则回传true，否则回传false。
	 */
	public boolean isMatchPageKey(String pageKey, int position) {
		if (helper != null) {
			// position is forwarded to the proxy along with pageKey.
			return helper.isMatchPageKey(pageKey, position);
		} else {
			return false;
		}
	}
	
	/**
	 * 如果RecyclerView指定的范围有包含到这个ContentView则回传true，否则回传false。
	 * 
	 * @param pageKey
	 *            传入用来检查的pageKey。
	 * 
	 * @param firstVisibleItem
	 *            RecyclerView显示在用户面前的开头。
	 * 
	 * @param visibleItemCount
	 *            RecyclerView显示在用户面前有几个元素。
	 * 
	 * @return 如果RecyclerView指定的范围有包含到这个ContentView则回传true，否则回传false。
	 */
	public boolean isVisible(String pageKey, int firstVisibleItem, int visibleItemCount) {
		if (helper != null) {
			return helper.isVisible(pageKey, firstVisibleItem, visibleItemCount);
		} else {
			return false;
		}
	}
	
	/**
	 * 停止ContentView。
	 */
	public void reset() {
		// Resources are kept until destroy.
		if (helper != null) {
			helper.reset();
		}
	}
	
	/**
	 * 停止ContentView，回收资源。
	 */
	public void destroy() {
		if (helper != null) {
			helper.destroy();
		}
	}
	
	@Override
	public void setBackground(Drawable background) {}
	
	/**
	 * Background color, drawable and resource calls go to the proxy rather than to the View
	 * implementation.
	 */
	@Override
	public void setBackgroundColor(int color) {
		if (helper != null) {
			helper.setBackgroundColor(color);
		}
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		if (helper != null) {
			helper.setBackgroundDrawable(d);
		}
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		if (helper != null) {
			helper.setBackgroundResource(resid);
		}
	}
}
