package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.cache.StreamViewPool;
import com.torrobex.sdk.view.ContentLayout;
import com.torrobex.sdk.view.NativeAdView;
import com.torrobex.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StreamHelper implements OnScrollListener,AdLoadCallback {
	private Context context = null;
	private Handler handler = null;
	private StreamViewPool streamManager = null;
	private AdProfileLoader adRequester = null;
	
	private String placementId = null;
	private int prefetchCount = 7;
	private int minAdPosition = 2;
	private int maxAdCount = 1000000;
	private String sessionKey = null; 
	private int placeIndex = 1;
	
	private ADListener adListener = null;
	private ADProfile pendingProfile = null;
	
	private int lastFirstVisible = -1;
	private int lastLastVisible = -1;
	
	private int nextAdPosition = -1;
	private int scrollState = 0;
	// Loaded ads keyed by their list position
	private SparseArray<ADHolder> adHolders = new SparseArray<StreamHelper.ADHolder>();
	
	private boolean requesting = false;
	private boolean prerollDone = false;
	private boolean paused = false;
	private boolean adEnabled = false;
	private boolean deferPreroll = false;
	
	class ADHolder {
		public ADProfile mProfile = null;
		public TransientProperties mProps = null;
		
		public ADHolder(ADProfile profile, TransientProperties props) {
			mProfile = profile;
			mProps = props;
		}
	}
	
	public static class TransientProperties {
		public static final int INVALID_POSITION = -1;
		public static final int INVALID_PLACE = -1;
		
		private String key = null;
		private int position = INVALID_POSITION;
		private int place = INVALID_PLACE;
		private boolean engaged = false;
		
		public TransientProperties(String key, int position, int place) {
			// Appending the position makes the key unique within this session.
			this.key = key + "_" + position;
			this.position = position;
			this.place = place;
			this.engaged = false;
		}
		
		public String getKey() {
			return key;
		}
		
		public int getPosition() {
			return position;
		}
		
		public int getPlace() {
			return place;
		}
		
		public boolean isEngaged() {
			return engaged;
		}
		
		public void setEngaged(boolean engaged) {
			this.engaged = engaged;
		}
	}
	
	public StreamHelper(Context context, String placementId) {
		init(context, placementId);
	}
	
	public StreamHelper(Context context, String placementId, boolean defer) {
		this.deferPreroll = defer;
		init(context, placementId);
	}
	
	private void init(Context context, String placementId) {
		this.context = context;
		handler = new Handler();
		this.placementId = placementId;
		sessionKey = this.placementId + "_" + String.valueOf(System.currentTimeMillis());
		placeIndex = 1;
		
		prefetchCount = AdManager.getInstance(this.context).getPrefetchCount(this.placementId);
		minAdPosition = AdManager.getInstance(this.context).getMinAdPosition(this.placementId);
		maxAdCount = AdManager.getInstance(this.context).getMaxAdCount(this.placementId);
		adEnabled = AdManager.getInstance(this.context).isAdEnabled();
		// Puts the first request threshold (nextAdPosition + prefetchCount) at minAdPosition - 1.
		// For example, min 2 and prefetch 7 give -6, so the threshold is 1, and the pos <
		// minAdPosition check below delays the first request until position 2.
		nextAdPosition = minAdPosition - prefetchCount - 1;
		streamManager = AdManager.getInstance(this.context).getStreamViewPool();
		adRequester = AdManager.getInstance(this.context).getAdProfileLoader();
		streamManager.register(this);
		
		if (!deferPreroll) {
			preroll();
		}
	}
	
	/**
	 * After release, every method that checks context returns early.
	 */
	public void release() {
		this.context = null;
		this.adListener = null;
		if (streamManager != null) {
			streamManager.unregister(this);
		}
	}
	
	/**
	 * Only stored ads are cleared; nextAdPosition and placeIndex keep their values.
	 */
	public void reset() {
		adHolders.clear();
	}
	
	public String getKey() {
		return sessionKey;
	}
	
	/**
	 * SparseArray keys come back in ascending order.
	 */
	public List<Integer> getAddedPosition() {
		List<Integer> addedPos = new ArrayList<Integer>();
		
		for (int i=0; i<adHolders.size(); i++) {
			addedPos.add(adHolders.keyAt(i));
		}
		
		return addedPos;
	}
	
	public void onPause() {
		if (this.context == null) {
			return;
		}
		
		this.paused = true;
		if (streamManager.isCurrent(this)) {
			streamManager.stopView(sessionKey);
		}
	}
	
	public void onResume() {
		if (this.context == null) {
			return;
		}
		
		this.paused = false;
		if (streamManager.isCurrent(this)) {
			checkIdle();
		}
	}
	
	public void preroll() {
		if (!adEnabled || this.context == null) {
			return;
		}
		
		if (maxAdCount <= 0) {
			return;
		}
		
		// A blocked placement still sends the preroll request; it only stops the first ad from
		// autoplaying.
		if (AdManager.getInstance(this.context).isRequestBlocked(this.placementId)) {
			prerollDone = true;
		}
		
		if (SdkSettings.isDevelop) {
			Logger.stripPackage(String.format("[AD_Preroll] : key(%s)", sessionKey));
		}
		
		requesting = true;
		AdManager.getInstance(this.context).recordRequest(placementId, placeIndex);
		adRequester.requestAd(sessionKey, placementId, placeIndex, this, null);
	}
	
	public boolean isAd(int pos) {
		if (adHolders.get(pos) != null) {
			return true;
		}
		
		return false;
	}
	
	public boolean isAd(View view) {
		if (view != null &&
				(view instanceof NativeAdView || view instanceof ContentLayout)) {
			return true;
		}
		
		return false;
	}
	
	public View getAD(int pos) {
		return loadAD(pos, -1);
	}
	
	public View getAD(int pos, int adjust) {
		return loadAD(pos, adjust);
	}
	
	private NativeAdView loadAD(int pos, int adjust) {
		if (!adEnabled || this.context == null) {
			return null;
		}
		
		// The context must be an Activity, or this cast throws.
		Activity activity = (Activity)context;
		ADHolder holder = adHolders.get(pos);
		
		if (holder != null) {
			NativeAdView view = streamManager.obtainView(activity, holder.mProps.getPlace(),
					placementId, sessionKey, holder.mProfile, holder.mProps, pos, adjust);
			
			// Only the place 1 ad may autoplay, and only once, because prerollDone is set even
			// when play is skipped.
			if (streamManager.isCurrent(this) && !prerollDone && holder.mProps.getPlace() == 1) {
				// A lastLastVisible of -1 means no scroll has been reported yet, so the ad is
				// treated as on screen.
				if ((!paused && scrollState == 0) && (lastLastVisible == -1 || pos <= lastLastVisible)) {
					view.play();
				}
				
				prerollDone = true;
			}

			return view;
		} else {
			if (pos >= maxAdCount) {
				return null;
			}
			
			// Only one request is in flight at a time, and none is sent until the list reaches the
			// prefetch threshold.
			if (!requesting && (pos >= (nextAdPosition + prefetchCount))) {
				/* No request below the minimum ad position */
				if (pos < minAdPosition) {
					return null;
				}
				
				if (AdManager.getInstance(this.context).isRequestBlocked(this.placementId)) {
					return null;
				}
				
				AdManager.getInstance(this.context).recordRequest(placementId, placeIndex);
				requesting = true;
				adRequester.requestAd(sessionKey, placementId, placeIndex, this, null);
			}
		}
		
		return null;
	}
	
	public int getItemViewType(int pos) {
		if (!adEnabled || this.context == null) {
			return -1;
		}
		
		return streamManager.lookupState(sessionKey, pos);
	}
	
	public void setActive() {
		if (this.context == null) {
			return;
		}
		
		AdManager.getInstance(this.context).setActivePlacement(placementId);
		streamManager.activate(this);
	}
	
	public void setListener(ADListener l) {
		adListener = l;
		
		if (pendingProfile != null) {
			showAD(pendingProfile);
			pendingProfile = null;
		}
	}
	
	public void checkIdle() {
		if (!adEnabled || this.context == null) {
			return;
		}
		
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && streamManager.isCurrent(this) ) {
			// Ads outside the visible range are stopped before the visible one is found and
			// played.
			streamManager.stopOutside(sessionKey, lastFirstVisible, lastLastVisible);
			NativeAdView view = streamManager.findView(sessionKey, lastFirstVisible, lastLastVisible);
			
			if (view != null && !paused) {
				view.play();
				view.refreshVisibility();
			}
		}
	}
	
	private void showAD(ADProfile profile) {	
		if (this.context == null || adListener == null) {
			return;
		}
		
		// The next ad goes at least prefetchCount rows after the previous one, and never above the
		// visible range. For example, previous ad 10, prefetch 7 and lastLastVisible 20 give
		// target 20. The listener may move it, or return -1 to decline.
		final int targetPos = Math.max(lastLastVisible, nextAdPosition + prefetchCount);
		if (targetPos >= maxAdCount) {
			return;
		}
		
		final int finalPos = adListener.onADLoaded(targetPos);
		if (SdkSettings.isDevelop) {
			Logger.stripPackage(String.format("[AD_Ready] targetPos(%d), finalPos(%d)", targetPos, finalPos));
		}
		
		if (finalPos != -1) {
			nextAdPosition = finalPos;	
			adHolders.put(nextAdPosition, new ADHolder(profile, 
					new TransientProperties(sessionKey, nextAdPosition, placeIndex)));
			checkIdle();
		}
		
		// Runs whether the ad was placed or declined, so a declined ad still uses up its place
		// index and frees the next request.
		requesting = false;
		placeIndex += 1;
	}
	
	public static interface ADListener {
		public int onADLoaded(int ref);
	}
	
	@Override
	public void onADLoaded(final String key, final ADProfile profile) {
		if (this.handler == null) {
			requesting = false;
			return;
		}
		
		// With no listener, only the latest profile is kept, and requesting stays set until
		// setListener shows it.
		if (adListener == null) {
			pendingProfile = profile;
		} else {
			// showAD runs on the thread that created this helper, because its Handler was made
			// there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					showAD(profile);
				}
			});
		}
	}

	@Override
	public void onFailed(ADProfile profile, int reason) {
		// placeIndex is not advanced, so the next request asks for the same place again.
		requesting = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (visibleItemCount > 0) {
			lastFirstVisible = firstVisibleItem;
			// This is one past the last visible row. For example, first 5 and count 4 give 9,
			// while the last visible row is 8.
			lastLastVisible = lastFirstVisible + visibleItemCount;
		} else {
			lastFirstVisible = lastLastVisible = -1;
		}
		
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			checkIdle();
		} else if (!paused) {
			// While scrolling, visibility is only refreshed and nothing starts playing.
			final NativeAdView currView = streamManager.findView(sessionKey, lastFirstVisible, lastLastVisible);
			if (currView != null) {
				currView.refreshVisibility();
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;		
		checkIdle();
	}
}
