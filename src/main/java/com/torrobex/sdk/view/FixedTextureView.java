/*
 * A TextureView that always measures to the pixel width and height given at construction, ignoring
 * the measure specs from its parent.
 */
package com.torrobex.sdk.view;

import android.content.Context;
import android.view.TextureView;

public class FixedTextureView extends TextureView {
	private int width = 0;
	private int height = 0;

	public FixedTextureView(Context context, int width, int height) {
		super(context);

		this.width = width;
		this.height = height;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(this.width, this.height);
	}
}
