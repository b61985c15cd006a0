/*
 * Shows the IMAGE1 asset centred in the card container at the content size from screenMetrics,
 * with no click handling set on the image itself. When the format is not AdFormat.VIEW, a square
 * close button is added in the top-right corner, and pressing it calls onBackPressed on the
 * hosting activity. addContent runs the superclass content first, then creates and binds the image
 * view, and adds the close button after the image.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenMetrics;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.util.TextMeasure;

public class SingleImageCard extends DismissableImageCard {
	/**
	 * Creates this card through the CardFactory interface, passing all four arguments straight to
	 * the constructor.
	 */
	public static class Factory implements CardFactory {
		@Override
		public AdPlayer create(Activity activity, AdFormat adFormat,
		        ADProfile profile, CardFactory.CardEventListener stateListener) {
			return new SingleImageCard(activity, adFormat, profile,
			        stateListener);
		}
	}

	/**
	 * Null for AdFormat.VIEW; replaced by a new button each time addContent runs.
	 */
	private ImageButton closeButton = null;

	public SingleImageCard(Activity activity, AdFormat adFormat,
	        ADProfile profile, CardFactory.CardEventListener stateListener) {
		super(activity, adFormat, profile, stateListener);
	}

	@Override
	protected int getContentWidth() {
		return screenMetrics.getSize(ScreenMetrics.LayoutItem.CONTENT_WIDTH);
	}

	@Override
	protected int getContentHeight() {
		return screenMetrics.getSize(ScreenMetrics.LayoutItem.CONTENT_HEIGHT);
	}

	@Override
	public void addContent(RelativeLayout container) {
		super.addContent(container);

		// Both sizes come from screenMetrics and are shared by the layout params and the
		// FixedImageView constructor, so the two cannot disagree.
		final int contentWidth = this.getContentWidth();
		final int contentHeight = this.getContentHeight();
		final RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(
		        contentWidth, contentHeight);
		contentLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

		FixedImageView imageView = new FixedImageView(activity, contentWidth,
		        contentHeight);
		// FIT_START scales the image to fit while keeping its aspect ratio and anchors it at the
		// top-left of the box.
		imageView.setScaleType(ImageView.ScaleType.FIT_START);
		imageView.setLayoutParams(contentLayout);
		this.bindView(ADProfile.AssetType.IMAGE1, imageView);

		closeButton = createCloseButton();

		// Adding the image first means the close button, added afterwards, is drawn on top of it
		// by RelativeLayout.
		container.addView(imageView);

		if (closeButton != null) {
			container.addView(closeButton);
		}
	}

	private ImageButton createCloseButton() {
		// VIEW-format cards get no close button, and addContent then skips adding one.
		if (adFormat == AdFormat.VIEW) {
			return null;
		}

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
		        screenMetrics
		                .getSize(ScreenMetrics.LayoutItem.GENERAL_CLOSE_SIZE),
		        screenMetrics
		                .getSize(ScreenMetrics.LayoutItem.GENERAL_CLOSE_SIZE));
		// The width and height are both GENERAL_CLOSE_SIZE, so the button is square and sits in
		// the top-right corner.
		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ImageButton closeButton = new ImageButton(activity);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setLayoutParams(layout);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tap does nothing if the activity field is null.
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});

		// The "_nm" drawable is the background at rest, and the touch listener from TextMeasure
		// receives the "_at" and "_nm" drawables in that order.
		closeButton.setBackgroundDrawable(imageLoader
		        .getDrawable("btn_single_close_nm.png"));
		closeButton.setOnTouchListener(TextMeasure.createTouchListener(
		        imageLoader.getDrawable("btn_single_close_at.png"),
		        imageLoader.getDrawable("btn_single_close_nm.png")));

		return closeButton;
	}
}
