/*
 * Shows one image asset, IMAGE1, centred in the card container at the content size that
 * screenAdapter reports, and passes taps on the image to the inherited clickListener. For every
 * format except AdFormat.VIEW it also adds a square close button in the top-right corner, which
 * calls onBackPressed on the hosting activity. All of this happens in addContent: the superclass
 * adds its content first, then the image view is built and bound, and the close button is added
 * last.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenAdapter;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.util.TextMeasure;

public class ClickableImageAdView extends DismissableImageCard {
	/**
	 * Creates this card through the CardFactory interface, passing all four arguments straight to
	 * the constructor.
	 */
	public static class Factory implements CardFactory {
		@Override
		public AdPlayer create(Activity activity, AdFormat adFormat,ADProfile profile, CardEventListener stateListener) {
			return new ClickableImageAdView(activity, adFormat, profile,stateListener);
		}
	}

	/**
	 * Stays null for AdFormat.VIEW; otherwise each addContent call replaces it with a new button.
	 */
	private ImageButton closeButton = null;

	public ClickableImageAdView(Activity activity, AdFormat adFormat,
	        ADProfile profile, CardFactory.CardEventListener stateListener) {
		super(activity, adFormat, profile, stateListener);
	}

	@Override
	protected int getContentWidth() {
		return screenAdapter.getSize(ScreenAdapter.LayoutKey.CONTENT_WIDTH);
	}

	@Override
	protected int getContentHeight() {
		return screenAdapter.getSize(ScreenAdapter.LayoutKey.CONTENT_HEIGHT);
	}

	@Override
	public void addContent(RelativeLayout container) {
		super.addContent(container);

		// The same width and height go into both the layout params and the FixedImageView, so the
		// view's fixed size and its layout agree.
		final int contentWidth = this.getContentWidth();
		final int contentHeight = this.getContentHeight();
		final RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(
		        contentWidth, contentHeight);
		contentLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

		FixedImageView imageView = new FixedImageView(activity, contentWidth,
		        contentHeight);
		// FIT_START keeps the image's aspect ratio and aligns it to the top-left of the content
		// box instead of centring it.
		imageView.setScaleType(ImageView.ScaleType.FIT_START);
		imageView.setLayoutParams(contentLayout);

		imageView.setOnClickListener(clickListener);

		this.bindView(ADProfile.AssetType.IMAGE1, imageView);

		closeButton = createCloseButton();

		// The image goes in before the close button, so RelativeLayout draws the button above the
		// image where they overlap.
		container.addView(imageView);

		if (closeButton != null) {
			container.addView(closeButton);
		}

	}

	private ImageButton createCloseButton() {
		// A VIEW-format card has no close button, and addContent then adds only the image.
		if (adFormat == AdFormat.VIEW) {
			return null;
		}

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
		        screenAdapter.getSize(ScreenAdapter.LayoutKey.GENERAL_CLOSE_SIZE),
		        screenAdapter.getSize(ScreenAdapter.LayoutKey.GENERAL_CLOSE_SIZE));
		// Together with the GENERAL_CLOSE_SIZE width and height, these rules put a square button
		// in the container's top-right corner.
		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ImageButton closeButton = new ImageButton(activity);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setLayoutParams(layout);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guards the tap against the activity field being null when the button is pressed.
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});

		// The "_nm" drawable is the resting background, and the touch listener receives both
		// drawables, with "_at" passed first.
		closeButton.setBackgroundDrawable(imageLoader
		        .getDrawable("btn_single_close_nm.png"));
		closeButton.setOnTouchListener(TextMeasure.createTouchListener(
		        imageLoader.getDrawable("btn_single_close_at.png"),
		        imageLoader.getDrawable("btn_single_close_nm.png")));

		return closeButton;
	}
}
