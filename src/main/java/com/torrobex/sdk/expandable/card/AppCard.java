/*
 * Builds an app-install card: the CarouselCard image slideshow with a pressable download bar below
 * it that shows the app name and a short description. attachTo lets the superclass lay out the
 * content area and the image view with id 100 first. It then adds the bar with id 5000 under that
 * view and redraws the shadows so they frame both. getContentHeight adds the bar height to the
 * scaled image height, so the content area that the base class sizes from cardHeight has room for
 * the bar. relayout resizes the bar after a width change.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.AdFormat;

public class AppCard extends CarouselCard {
  public static class Factory implements CardFactory {
    @Override
    public AdPlayer create(Activity context, AdFormat format, ADProfile adProfile, CardFactory.CardEventListener listener) {
      return new AppCard(context, format, adProfile, listener);
    }
  }

  private static final int TEXT_COLOR = Color.parseColor("#999999");

  public AppCard(Activity context, AdFormat format,
      ADProfile adProfile, CardFactory.CardEventListener listener) {
    super(context, format, adProfile, listener);
  }

  /**
   * The bar spans bodyWidth and has a fixed height from the dimension provider. It sits under the
   * view with id 100, which CarouselCard.attachTo adds to the same parent.
   */
  protected RelativeLayout.LayoutParams createCardParams() {
    RelativeLayout.LayoutParams p =
      new RelativeLayout.LayoutParams(
        bodyWidth,
        dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT));
    p.addRule(RelativeLayout.BELOW, 100);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);

    return p;
  }

  @Override
  public void attachTo(RelativeLayout rootLayout) {
    super.attachTo(rootLayout);

    RelativeLayout.LayoutParams p = createCardParams();
    cardLayout = new RelativeLayout(activity);
    // addShadows looks for id 5000 to stretch the shadows down past the image to the bottom of
    // this bar.
    cardLayout.setId(5000);
    cardLayout.setLayoutParams(p);
    cardLayout.setBackgroundDrawable(imageLoader.getDrawable("btn_download_nm.jpg"));
    cardLayout.setOnClickListener(clickListener);
    // Swaps between the normal and pressed drawables on down, up and cancel. Returning true
    // consumes every event, so the view's own click handling never runs, and the click is sent by
    // hand on ACTION_UP.
    cardLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            ((RelativeLayout)v).setBackgroundDrawable(imageLoader.getDrawable("btn_download_at.jpg"));
            break;
          case MotionEvent.ACTION_UP:
            ((RelativeLayout)v).setBackgroundDrawable(imageLoader.getDrawable("btn_download_nm.jpg"));
            clickListener.onClick(v);
            break;
          case MotionEvent.ACTION_CANCEL:
            ((RelativeLayout)v).setBackgroundDrawable(imageLoader.getDrawable("btn_download_nm.jpg"));
            break;
        }
        return true;
      }
    });

    p =
      new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.CENTER_VERTICAL);
    p.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);

    textContainer = new LinearLayout(activity);
    textContainer.setOrientation(LinearLayout.VERTICAL);
    textContainer.setLayoutParams(p);

    p = new RelativeLayout.LayoutParams(
      dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH),
      RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    p.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);
    titleText = new TextView(activity);
    titleText.setId(101);
    titleText.setSingleLine(true);
    titleText.setTextColor(Color.BLACK);
    titleText.setTextSize(
      TypedValue.COMPLEX_UNIT_PX,
      dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE));
    titleText.setLayoutParams(p);
    // The APP_NAME asset must be an HtmlContent, or the cast throws; the same holds for
    // APP_DESCRIPTION below.
    HtmlContent titleContent = (HtmlContent)profile.getAsset(AssetType.APP_NAME);
    titleText.setText(titleContent.getText());

    descriptionText = new TextView(activity);
    descriptionText.setMaxLines(2);
    descriptionText.setTextColor(TEXT_COLOR);
    descriptionText.setTextSize(
      TypedValue.COMPLEX_UNIT_PX,
      dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE));

    HtmlContent descriptionContent =
      (HtmlContent)profile.getAsset(AssetType.APP_DESCRIPTION);
    descriptionText.setText(descriptionContent.getText());

    textContainer.addView(titleText);
    textContainer.addView(descriptionText);

    cardLayout.addView(textContainer);

    rootLayout.addView(cardLayout);

    // CarouselCard.attachTo already added shadows around the image alone. Now that id 5000 exists,
    // this call removes those shadows and adds ones that also enclose the bar.
    addShadows((ViewGroup)rootLayout);
  }

  @Override
  protected void relayout() {
    super.relayout();
    // super.relayout resizes the content area and image views for the new bodyWidth. The bar's
    // params are rebuilt here because they still hold the old width.
    cardLayout.setLayoutParams(createCardParams());
  }

  /**
   * The image height is scaled to bodyWidth, plus the bar height. For example, 1200x600 at 600
   * with a 100 bar gives 300 + 100 = 400. The result is 0 when the width is 0.
   */
  @Override
  public int getContentHeight() {
    int h = 0;
    int w = 0;
    EndCardInfo asset =
      (EndCardInfo)profile.getAsset(AssetType.IMAGE1);

    w = asset.getWidth();
    h = asset.getHeight();

    if (w == 0) {
      return 0;
    }

    h = (int)(((float)bodyWidth / w) * h) + dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT);

    cardHeight = h;

    return h;
  }
}
