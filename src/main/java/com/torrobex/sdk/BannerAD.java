/*
 * A RelativeLayout that hosts one banner ad. updateView stores the profile and placement and
 * stamps a request id from the current time. It then sizes the view to the screen helper's banner
 * dimensions and replaces its children with a presenter built by the factory registered for the
 * profile's format. The presenter's start and click callbacks report impression and click events
 * through AdManager, tagged with that placement and request id. onStart, onStop, onShow and onHide
 * forward to the presenter only once updateView has produced one, and destroy stops and releases
 * it and drops the activity.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.expandable.card.AdPlayer;
import com.torrobex.sdk.expandable.card.CardFactory.CardEventListener;
import com.torrobex.sdk.expandable.card.CardFactoryRegistry;
import com.torrobex.sdk.util.Logger;

public class BannerAD extends RelativeLayout
{
	private Activity				activity	= null;
	private ADProfile				adProfile	= null;
	private String					placement	= null;
	private String					requestId	= null;
	private AdPlayer				adPresenter	= null;
	private BannerAdListener		adListener	= null;
	private ScreenLayout			sizeHelper	= null;
	private VideoPlayer				videoPlayer	= null;

	public interface BannerAdListener
	{
		public void onADReady();
	}

	public BannerAD(Context context, VideoPlayer player)
	{
		super(context);
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		this.activity = (Activity) context;
		this.videoPlayer = player;
		initView();
	}

	private void initView()
	{
		sizeHelper = ScreenLayout.getInstance(activity);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * If a profile has already been applied, the new listener is told at once, so onADReady
	 * reaches it whether it is set before or after updateView.
	 */
	public void setAdListener(BannerAdListener l)
	{
		adListener = l;
		if (adProfile != null && adListener != null) {
			adListener.onADReady();
		}
	}

	public void updateView(ADProfile profile, String placement)
	{
		adProfile = profile;
		this.placement = placement;
		// Every impression and click from this presenter carries this millisecond id, so each
		// later updateView starts a new id.
		requestId = String.valueOf(System.currentTimeMillis());

		LayoutParams params = new LayoutParams(
				sizeHelper.getDimension(Dimension.BANNER_WIDTH),
				sizeHelper.getDimension(Dimension.BANNER_HEIGHT));

		setLayoutParams(params);
		removeAllViews();

		// The factory is picked by the profile's own format, while the card is always built as the
		// BANNER kind.
		adPresenter = CardFactoryRegistry.getFactory(adProfile.getFormat()).create(activity, AdFormat.BANNER, adProfile, new CardEventListener()
		{
			@Override
			public void onStart()
			{
				trackImpression();
			}

			@Override
			public void onStop()
			{
				onAdStopped();
			}

			@Override
			public void onMute()
			{

			}

			@Override
			public void onUnmute()
			{

			}

			@Override
			public void onReplay()
			{

			}

			@Override
			public void onDismiss()
			{

			}

			@Override
			public void onClick()
			{
				trackClick();
			}

			@Override
			public void onShow()
			{

			}

			@Override
			public void onHide()
			{

			}
		});

		// create may return null; the banner then stays empty, yet the listener below is still
		// told the ad is ready.
		if (adPresenter != null) {
			adPresenter.setPlacementId(this.placement);
			adPresenter.attachTo(this);
		}

		invalidate();

		if (adListener != null) {
			adListener.onADReady();
		}
	}

	private void trackImpression()
	{
		AdManager.getInstance(activity).trackEvent(
				adProfile.getId(), 1,
				this.placement,
				this.requestId, "*", EventType.IMPRESSION);
	}

	private void onAdStopped()
	{
	}

	private void trackClick()
	{
		// Once destroy has cleared the activity, clicks report nothing.
		if (activity == null || adProfile == null)
			return;

		AdManager.getInstance(activity)
				.trackEvent(adProfile.getId(), 1,
						this.placement, this.requestId, "*",
						EventType.CLICK);
	}

	public void onStart()
	{
		// onStart, onStop, onShow and onHide all share this guard, so they are no-ops before
		// updateView and after destroy.
		if (activity == null || adProfile == null || adPresenter == null)
			return;

		adPresenter.start();
	}

	public void onStop()
	{
		if (activity == null || adProfile == null || adPresenter == null)
			return;

		adPresenter.stop();
	}

	public void onShow()
	{
		if (activity == null || adProfile == null || adPresenter == null)
			return;

		adPresenter.show();
	}

	public void onHide()
	{
		if (activity == null || adProfile == null || adPresenter == null)
			return;

		adPresenter.hide();
	}

	public void destroy()
	{
		// The presenter is stopped before it is released.
		if (adPresenter != null) {
			adPresenter.stop();
			adPresenter.release();
		}

		// Clearing the activity makes every later lifecycle call and click return early; a failure
		// while removing views is only logged in develop builds.
		if (activity != null) {
			try {
				removeAllViews();
			} catch (Exception e) {
				if (SdkSettings.isDevelop) {
					Logger.error(e);
				}
			}
			activity = null;
		}
	}
}
