/*
 * Builds a horizontal row of equally sized ImageViews, one per page, and shows one drawable on the
 * selected child and another on the rest. initialize has to run first: it loads both drawables
 * from AdConfig and the icon size and margin from ScreenLayout, then builds the row through
 * setPageCount. setPageCount rebuilds every child and reapplies the selection through setSelected.
 */
package com.torrobex.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;

/**
 * A row of dots, one per page, the selected one lit.
 */
public class PageIndicator extends LinearLayout {
	private Drawable selectedDot = null;
	private Drawable dot = null;
	private int size = 0;
	private int margin = 0;
	private int selected = 0;

	public PageIndicator(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void initialize(int count, AdConfig adConfig, ScreenLayout screenLayout) {
		selectedDot = adConfig.getDrawable("page_index_on.png");
		dot = adConfig.getDrawable("page_index_off.png");
		size = screenLayout.getDimension(Dimension.MO_PAGE_INDEX_ICON_SIZE);
		margin = screenLayout.getDimension(Dimension.MO_PAGE_INDEX_ICON_MARGIN);
		setPageCount(count);
	}

	public void setPageCount(int count) {
		removeAllViews();
		for (int i = 0; i < count; ++i) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = (i == 0) ? 0 : margin;
			ImageView view = new ImageView(getContext());
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setLayoutParams(params);
			addView(view);
		}
		// Clamps the old selection into the new row. With 5 pages and selected 7 it becomes 4;
		// with 0 pages it becomes 0, and setSelected then marks no child.
		setSelected(Math.min(selected, Math.max(count - 1, 0)));
	}

	public void setSelected(int index) {
		selected = index;
		for (int i = 0; i < getChildCount(); ++i) {
			((ImageView) getChildAt(i)).setImageDrawable(i == index ? selectedDot : dot);
		}
	}
}
