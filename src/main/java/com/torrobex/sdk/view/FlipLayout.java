/*
 * Shows one ad card inside a framed body sized from ScreenLayout dimensions, or a placeholder
 * image when no profile is given, with a mask image drawn over either one. The card comes from the
 * CardFactory registered for the profile's format. Its callbacks report impression, click, mute,
 * unmute and replay through AdManager with the stored profile, position, placement and session id.
 * resume, pause, startAd and stopAd forward to the card only once a profile has been shown and a
 * card created.
 */
package com.torrobex.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.expandable.card.AdPlayer;
import com.torrobex.sdk.expandable.card.CardFactory;
import com.torrobex.sdk.expandable.card.CardFactoryRegistry;
import com.torrobex.sdk.util.FileCacheHelper;

public class FlipLayout extends LinearLayout {
	protected Activity activity = null;
	protected ADProfile profile = null;
	protected String sessionId = null;
	protected String placementId = null;
	protected Handler handler = null;
	
	protected AdConfig resources = null;
	protected ScreenLayout dimens = null;
	protected String userAgent = null;
	/**
	 * The default is replaced by the screen's ratio in init.
	 */
	protected ScreenLayout.AspectRatio ratio = ScreenLayout.AspectRatio.RATIO_178;
	
	protected AdPlayer renderer = null;
	
	private int position = 0;
	private boolean busy = false;
	
	public FlipLayout(Context context) {
		super(context);

		// The cast requires an Activity; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
		this.init();
	}
	
	protected void init() {
		this.handler = new Handler();
		this.dimens = ScreenLayout.getInstance(this.activity);
		this.resources = AdConfig.getInstance(this.activity);
		this.userAgent = FileCacheHelper.getInstance(activity).getUserAgent();
		
		this.ratio = this.dimens.getRatio();
		// Opaque black: alpha 0xff with zero red, green and blue.
		this.setBackgroundColor(0xff000000);
	}
	
	private void addCover(RelativeLayout parent) {
		// The mask fills the body and is added after the card or placeholder, so it draws on top
		// of it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView cover = new ImageView(this.activity);

		cover.setImageDrawable(this.resources.getDrawable("bg_mask.9.png"));
		cover.setScaleType(ImageView.ScaleType.FIT_XY);
		cover.setLayoutParams(params);
		parent.addView(cover);
	}
	
	private void addAd(RelativeLayout parent) {
		CardFactory factory = CardFactoryRegistry.getFactory(profile.getFormat());
		// With no factory for the format, renderer stays null, and resume, pause, startAd and
		// stopAd then return early.
		if (factory != null) {
			renderer = factory.create(
					activity, AdFormat.VIEW, profile, new CardFactory.CardEventListener() {
				
				@Override
				public void onStart() {
					reportEvent(EventType.IMPRESSION);
				}
				
				@Override
				public void onStop() {}
				
				@Override
				public void onClick() {
					reportEvent(EventType.CLICK);
				}

				@Override
				public void onMute() {
					reportEvent(EventType.MUTE);
				}
				
				@Override
				public void onUnmute() {
					reportEvent(EventType.UNMUTE);
				}
				
				@Override
				public void onReplay() {
					reportEvent(EventType.REPLAY);
				}

				@Override
				public void onDismiss() {}

				@Override
				public void onShow() {}

				@Override
				public void onHide() {}

			});

			// Position and placement are set on the card before it is attached to the body.
			renderer.setPosition(position);
			renderer.setPlacementId(placementId);
			renderer.attachTo(parent);
		}
	}
	
	public synchronized boolean isBusy() {
		return busy;
	}
	
	/**
	 * busy is set on the first call with a profile and never cleared, so every later call returns
	 * false without changing the view. A placeholder shown for a null profile is replaced by the
	 * next call.
	 */
	public synchronized boolean show(ADProfile profile, int pos, String placementId) {
		if (this.busy) {
			return false;
		} else {
			this.busy = profile != null;
		}

		// The position is stored for the placeholder too, but events report nothing until a
		// profile is set.
		this.position = pos;
		// Drops the previous placeholder, so only one body is ever shown.
		this.removeAllViews();

		if (profile == null) {

			LinearLayout.LayoutParams params = new LayoutParams(
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_BODY_WIDTH), 
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_BODY_HEIGHT));

			params.topMargin = params.bottomMargin = 
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_VERTICAL_MARGIN);
			params.leftMargin = params.rightMargin = 
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_SIDE_MARGIN);
			
			RelativeLayout parent = new RelativeLayout(this.activity);
			parent.setLayoutParams(params);
			
			// -1 is MATCH_PARENT, so the image fills the body.
			LayoutParams innerParams = new LayoutParams(-1, -1);
			ImageView backend = new ImageView(this.activity);
			backend.setLayoutParams(innerParams);
			backend.setBackgroundDrawable(this.resources.getDrawable("apple_daily_cover.jpg"));
			
			parent.addView(backend);
			this.addCover(parent);
			this.addView(parent);
		} else {
			
			// Add the ad view for the given profile.
			this.profile = profile;
			this.placementId = placementId;
			// The current time in milliseconds as a decimal string, shared by every event of this
			// card.
			this.sessionId = String.valueOf(System.currentTimeMillis());

			LinearLayout.LayoutParams params = new LayoutParams(
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_BODY_WIDTH), 
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_BODY_HEIGHT));

			params.topMargin = params.bottomMargin = 
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_VERTICAL_MARGIN);
			params.leftMargin = params.rightMargin = 
					this.dimens.getDimension(ScreenLayout.Dimension.FLIP_SIDE_MARGIN);
			
			RelativeLayout parent = new RelativeLayout(this.activity);
			parent.setLayoutParams(params);
			
			this.addAd(parent);
			this.addCover(parent);
			this.addView(parent);
		}
		
		this.invalidate();
		return true;
	}
	
	private void reportEvent(EventType et) {
		// Events from before any profile has been shown are dropped.
		if (this.profile == null) {
			return;
		}

		AdManager mgr = AdManager.getInstance(this.activity);
		mgr.trackEvent(this.profile.getId(), this.position, this.placementId, this.sessionId, "*", et);
	}

	public void resume() {
		// Each of the four lifecycle methods returns early until a profile has been shown and a
		// card created.
		if (this.activity == null || this.profile == null || this.renderer == null) {
			return;
		}
		
		this.renderer.start();
	}
	
	public void pause() {
		if (this.activity == null || this.profile == null || this.renderer == null) {
			return;
		}
		
		this.renderer.stop();
	}

	public void startAd() {
		if (this.activity == null || this.profile == null || this.renderer == null) {
			return;
		}
		
		this.renderer.show();
	}

	public void stopAd() {
		if (this.activity == null || this.profile == null || this.renderer == null) {
			return;
		}
		
		this.renderer.hide();
	}
}
