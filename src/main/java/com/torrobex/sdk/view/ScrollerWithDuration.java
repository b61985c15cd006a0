package com.torrobex.sdk.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerWithDuration extends Scroller {
	/**
	 * Default scroll length in ms. Calls to setDuration take effect only on the next startScroll.
	 */
	private int duration = 5000;
	public ScrollerWithDuration(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	/**
	 * Every later startScroll uses this value, whatever duration its caller passes.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Ignore receiver duration and use Scroller own duration property
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Ignore receiver duration and use Scroller own duration property
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
