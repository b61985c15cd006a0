/*
 * Builds a brand card: the CarouselCard image slideshow with a white bar below it holding the
 * brand icon and up to two lines of info text. attachTo runs the superclass layout first, which
 * creates the image area with id 100. It then places the bar with id 5000 beneath that area and
 * redraws the shadows around both. getContentHeight includes the bar so the content area is tall
 * enough, and relayout rebuilds the bar's params after a width change.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.AdFormat;

public class BrandCard extends CarouselCard {
  public static class Factory implements CardFactory {
    @Override
    public AdPlayer create(Activity context, AdFormat format, ADProfile adProfile, CardFactory.CardEventListener listener) {
      return new BrandCard(context, format, adProfile, listener);
    }
  }

  public BrandCard(Activity context, AdFormat format,
      ADProfile adProfile, CardFactory.CardEventListener listener) {
    super(context, format, adProfile, listener);
  }

  protected RelativeLayout.LayoutParams createCardParams() {
  RelativeLayout.LayoutParams p =
    new RelativeLayout.LayoutParams(
      bodyWidth,
      dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT));
    // Anchors the bar under the image area with id 100, which CarouselCard.attachTo adds to the
    // same parent.
    p.addRule(RelativeLayout.BELOW, 100);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);

    return p;
  }

  @Override
  public void attachTo(RelativeLayout rootLayout) {
    super.attachTo(rootLayout);

    RelativeLayout.LayoutParams p = createCardParams();
    cardLayout = new RelativeLayout(activity);
    cardLayout.setId(5000);
    cardLayout.setLayoutParams(p);
    // The bar, the icon and the text all carry the same click listener, so a tap anywhere on the
    // bar reports a click.
    cardLayout.setOnClickListener(clickListener);
    cardLayout.setBackgroundColor(Color.WHITE);

    int w = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_ICON_SIZE);
    p =
      new RelativeLayout.LayoutParams(
        w,
        w);
    p.addRule(RelativeLayout.CENTER_VERTICAL);
    p.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN);


    iconImage = new ImageView(activity);
    iconImage.setLayoutParams(p);
    iconImage.setOnClickListener(clickListener);
    bindView(AssetType.ICON, iconImage);
    cardLayout.addView(iconImage);

    p =
      new RelativeLayout.LayoutParams(
        dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_TEXT_WIDTH),
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    p.addRule(RelativeLayout.CENTER_VERTICAL);
    p.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN);
    infoText = new TextView(activity);
    infoText.setMaxLines(2);
    infoText.setEllipsize(TextUtils.TruncateAt.END);
    infoText.setTextColor(Color.BLACK);
    infoText.setTextSize(
      TypedValue.COMPLEX_UNIT_PX,
      dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_TEXT_SIZE));
    infoText.setLayoutParams(p);
    infoText.setOnClickListener(clickListener);
    HtmlContent infoContent = (HtmlContent)profile.getAsset(AssetType.INFO);
    infoText.setText(infoContent.getText());
    cardLayout.addView(infoText);

    rootLayout.addView(cardLayout);

    // Replaces the shadows that CarouselCard.attachTo drew around the image alone with ones that
    // also enclose the bar, which addShadows finds by its id 5000.
    addShadows((ViewGroup)rootLayout);
  }

  @Override
  protected void relayout() {
    super.relayout();
    cardLayout.setLayoutParams(createCardParams());
  }

  /**
   * Scales the image height to bodyWidth and adds the bar height. For example, a 1000x500 image at
   * a width of 600 with a 120 bar gives 300 + 120 = 420. A zero image width returns 0 instead of
   * dividing by zero.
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

    h = (int)(((float)bodyWidth / w) * h) + dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT);

    cardHeight = h;

    return h;
  }
}
