/*
 * Builds the padded content area that expandable cards draw into and keeps it sized to the card's
 * width. attachTo stores the root, creates the content layout, sizes it with applyLayout, pads it
 * with applyPadding, adds it and then calls onLayoutReady. Subclasses supply the content height
 * through getContentHeight and extend attachTo and relayout. setBodyWidth clamps a new width and,
 * once attached, runs relayout so the height, padding and marquee follow. addShadows frames the
 * view with id 100 in a shadow border, and createMarquee builds an optional text bar from the
 * manager's marquee text.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.Asset;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.ui.view.equalizer.ClickTracker;
import com.torrobex.sdk.ui.view.widget.CountdownBar;
import com.torrobex.sdk.ui.view.widget.CountdownBar.BarStyle;
import com.torrobex.sdk.util.StringUtils;

import java.util.ArrayList;

/**
 * Base for expandable cards. It places a padded content layout in the root layout and sizes it
 * from cardHeight, the height that getContentHeight gives.
 */
public class ExpandableCard extends AdPlayer {

  /**
   * Default color of the content layout, parsed into backgroundColor.
   */
  final String hexColor = "#E7E7E7";

  protected static final int GRAY_COLOR = Color.parseColor("#999999");

  protected VideoPlayer videoPlayer = null;
  protected RelativeLayout rootLayout = null;
  protected RelativeLayout contentLayout = null;
  protected View topShadow = null;
  protected View bottomShadow = null;
  protected View leftShadow = null;
  protected View rightShadow = null;
  protected ImageView logoView = null;
  protected ArrayList<View> slideViews = null;
  protected RelativeLayout cardLayout = null;
  protected TextureView videoView = null;
  protected Surface videoSurface = null;
  protected ImageView thumbView = null;

  protected ClickTracker actionHandler = null;
  protected CountdownBar marquee = null;

  protected ImageView iconImage = null;
  protected TextView infoText = null;
  protected LinearLayout textContainer = null;
  protected TextView titleText = null;
  protected TextView descriptionText = null;
  protected StreamHelper.TransientProperties properties = null;

  /**
   * Shadow thickness; it stays 0 until computeTotalHeight first reads it from the dimension
   * provider.
   */
  protected int borderSize = 0;
  /**
   * Height of the card's content as last returned by getContentHeight, without padding or border.
   */
  protected int cardHeight = 0;
  /**
   * Starts at the default body width and is changed by setBodyWidth.
   */
  protected int bodyWidth = 0;
  protected int offsetY = 0;
  protected int backgroundColor = Color.parseColor(hexColor);

  public void setProperties(StreamHelper.TransientProperties p) {
    properties = p;
  }

  public ExpandableCard(Activity context, AdFormat format,
      ADProfile adProfile, CardFactory.CardEventListener listener) {
    super(context, format, adProfile, listener);

    // The video player comes from the shared AdManager instance for this activity.
    videoPlayer = AdManager.getInstance(activity).getVideoPlayer();
    bodyWidth = dimensionProvider.getDimension(Dimension.EXPANDABLE_BODY_WIDTH);
  }

  @Override
  public void attachTo(RelativeLayout rootLayout) {
    super.attachTo(rootLayout);

    this.rootLayout = rootLayout;

    contentLayout = new RelativeLayout(activity);

    // applyLayout calls getContentHeight, which subclasses override. Those overrides therefore run
    // before the subclass's own views are created and must not depend on them.
    applyLayout();
    applyPadding();

    contentLayout.setBackgroundColor(backgroundColor);
    this.rootLayout.addView(contentLayout);

    onLayoutReady(contentLayout);
  }

  protected void applyLayout() {
    // subclasses may also set cardHeight here; computeTotalHeight relies on it
    cardHeight = getContentHeight();
    int h = computeTotalHeight();
    RelativeLayout.LayoutParams p;

    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
    contentLayout.setLayoutParams(p);
  }

  /**
   * Adds top and bottom padding and border to cardHeight, for example 300 + 2 * 10 + 2 * 4 = 328.
   * As a side effect it refreshes borderSize, which createImageParams, addShadows and setBodyWidth
   * read.
   */
  protected int computeTotalHeight() {
    borderSize = dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_BORDER_SIZE);
    int padding = dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);

    return cardHeight + (2 * padding) + (2 * borderSize);
  }

  protected void applyPadding() {
    int topPadding = dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);
    int sidePadding = dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_LEFT_RIGHT_PADDING);
    // The bottom padding goes through getTopBottomPadding so a subclass can change it; by default
    // it equals the top padding.
    int bottomPadding = getTopBottomPadding();

    // a custom body width drops the side padding
    if (bodyWidth != dimensionProvider.getDimension(Dimension.EXPANDABLE_BODY_WIDTH)) {
      sidePadding = 0;
    }

    contentLayout.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
  }

  protected int getTopBottomPadding() {
    return dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);
  }

  /**
   * Left, top, right and bottom shadows get ids 3000, 1000, 4000 and 2000. Each later shadow is
   * anchored to an earlier one, so these ids must stay unique in the parent: a second call
   * replaces the shadows of the first. A view with id 100 must already be present, and borderSize
   * sets the shadow thickness.
   */
  protected void addShadows(ViewGroup parent) {
    for (View shadow : new View[] {leftShadow, topShadow, rightShadow, bottomShadow}) {
      parent.removeView(shadow);
    }

    // the shadows reach down to the card area (id 5000) if present, else to the image area (id 100)
    int thumbId = 100;

    if (parent.findViewById(5000) != null) {
      thumbId = 5000;
    }

    // The four views form a frame. The top one runs from the left shadow's left edge to the
    // image's right edge, and the right one rises to the top shadow's top. The bottom one spans
    // from the top shadow's left edge to the right shadow's right edge, so all four corners are
    // covered.
    RelativeLayout.LayoutParams p =
      new RelativeLayout.LayoutParams(borderSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.LEFT_OF, 100);
    p.addRule(RelativeLayout.ALIGN_TOP, 100);
    p.addRule(RelativeLayout.ALIGN_BOTTOM, thumbId);
    leftShadow = new View(activity);
    leftShadow.setId(3000);
    leftShadow.setLayoutParams(p);
    leftShadow.setBackgroundDrawable(imageLoader.getDrawable("shadow_left.9.png"));

    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, borderSize);
    p.addRule(RelativeLayout.ABOVE, 3000);
    p.addRule(RelativeLayout.ALIGN_LEFT, 3000);
    p.addRule(RelativeLayout.ALIGN_RIGHT, 100);
    topShadow = new View(activity);
    topShadow.setId(1000);
    topShadow.setLayoutParams(p);
    topShadow.setBackgroundDrawable(imageLoader.getDrawable("shadow_top.9.png"));

    p = new RelativeLayout.LayoutParams(borderSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.RIGHT_OF, 100);
    p.addRule(RelativeLayout.ALIGN_TOP, 1000);
    p.addRule(RelativeLayout.ALIGN_BOTTOM, thumbId);
    rightShadow = new View(activity);
    rightShadow.setId(4000);
    rightShadow.setLayoutParams(p);
    rightShadow.setBackgroundDrawable(imageLoader.getDrawable("shadow_right.9.png"));

    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, borderSize);
    p.addRule(RelativeLayout.BELOW, thumbId);
    p.addRule(RelativeLayout.ALIGN_LEFT, 1000);
    p.addRule(RelativeLayout.ALIGN_RIGHT, 4000);
    bottomShadow = new View(activity);
    bottomShadow.setId(2000);
    bottomShadow.setLayoutParams(p);
    bottomShadow.setBackgroundDrawable(imageLoader.getDrawable("shadow_bottom.9.png"));

    parent.addView(leftShadow);
    parent.addView(topShadow);
    parent.addView(rightShadow);
    parent.addView(bottomShadow);
  }

  /**
   * Returns a fixed 300. Subclasses override it with a height derived from their assets, which
   * applyLayout stores in cardHeight.
   */
  public int getContentHeight() {
    return 300;
  }

  /**
   * Hook called at the end of attachTo, once the content layout is already in the root; it does
   * nothing here.
   */
  protected void onLayoutReady(RelativeLayout container) {

  }

  /**
   * Scales the asset's height to bodyWidth, keeping its aspect ratio. A 1280x720 image or video at
   * a width of 600 gives 720 * 600 / 1280 = 337.5, truncated to 337. Assets that are neither image
   * nor video give 0.
   */
  protected int computeImageHeight(AssetType assetType) {
    int w, h;

    int v = 0;
    Asset asset = profile.getAsset(assetType);

    if (asset.getType() == Asset.AssetType.IMAGE) {
      w = ((EndCardInfo) asset).getWidth();
      h = ((EndCardInfo) asset).getHeight();
    } else if (asset.getType() == Asset.AssetType.VIDEO) {
      w = ((VideoAsset) asset).getWidth();
      h = ((VideoAsset) asset).getHeight();
    } else {
      return 0;
    }

    v = (int) ((float) (h * bodyWidth) / w);

    return v;
  }

  /**
   * The color is kept, so a call before attachTo still takes effect when the content layout is
   * created; after attachTo it applies at once.
   */
  public void setBackgroundColor(int color) {
    backgroundColor = color;

    if (contentLayout != null) {
      contentLayout.setBackgroundColor(backgroundColor);
    }
  }

  /**
   * Unlike setBackgroundColor, this setter and the two below keep nothing, so a call made before
   * attachTo creates the content layout has no effect.
   */
  public void setBackground(Drawable drawable) {
    if (contentLayout != null) {
      contentLayout.setBackground(drawable);
    }
  }

  public void setBackgroundDrawable(Drawable drawable) {
    if (contentLayout != null) {
      contentLayout.setBackgroundDrawable(drawable);
    }
  }

  public void setBackgroundResource(int id) {
    if (contentLayout != null) {
      contentLayout.setBackgroundResource(id);
    }
  }

  /**
   * Widths at or above the screen width are cut to the screen width minus both borders, and
   * MATCH_PARENT selects the default body width. For example, with a 720 screen and 4 borders, 800
   * becomes 712. 715 also becomes 712, because 715 + 8 reaches 720.
   */
  public void setBodyWidth(int width) {

    if (width >= dimensionProvider.getWidth()) {
      width = dimensionProvider.getWidth() - (2 * borderSize);
    }

    // This compares before MATCH_PARENT is resolved; the second early return catches a resolved
    // width equal to the current one.
    if (width == this.bodyWidth) {
      return;
    }

    int newWidth;

    if (width == RelativeLayout.LayoutParams.MATCH_PARENT) {
      newWidth = dimensionProvider.getDimension(Dimension.EXPANDABLE_BODY_WIDTH);
    } else {
      newWidth = width;

      if (newWidth + (2 * borderSize) >= dimensionProvider.getWidth()) {
        newWidth = dimensionProvider.getWidth() - (2 * borderSize);
      }
    }

    if (this.bodyWidth == newWidth) {
      return;
    }

    this.bodyWidth = newWidth;

    // Before attachTo there is no layout yet; attachTo lays it out in the new width.
    if (contentLayout != null) {
      relayout();
    }
  }

  /**
   * Both branches come to bodyWidth minus the two marquee margins. For example, default 600, body
   * 500 and margins 10 + 10 give 600 - 20 - 100 = 480. A negative width hides the marquee, and a
   * width of zero or more shows and updates it.
   */
  protected void relayout() {
    // applyLayout recomputes cardHeight through getContentHeight at the new bodyWidth, so the
    // content area grows or shrinks with the scaled images.
    applyLayout();
    applyPadding();

    if (marquee != null) {
      int deltaWidth = 0;

      deltaWidth = Math.abs(
          dimensionProvider.getDimension(Dimension.EXPANDABLE_BODY_WIDTH)
          - bodyWidth);

      int marqueeWidth = 0;

      if (bodyWidth < dimensionProvider.getDimension(Dimension.EXPANDABLE_BODY_WIDTH)) {
        marqueeWidth =
          dimensionProvider.getDimension(Dimension.EXPANDABLE_BODY_WIDTH)
          - dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_LEFT)
          - dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_RIGHT)
          - deltaWidth;
      } else {
        marqueeWidth =
          bodyWidth
          - dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_LEFT)
          - dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_RIGHT);
      }

      if (marqueeWidth < 0) {
        marquee.setVisibility(View.GONE);
      } else {
        marquee.setVisibility(View.VISIBLE);
        marquee.updateLayout(buildMarqueeParams(marqueeWidth));
      }
    }
  }

  /**
   * Pins the marquee to the top-left corner of the view with id 100, inset by the left and top
   * margins.
   */
  private RelativeLayout.LayoutParams buildMarqueeParams(int marqueeWidth) {
    RelativeLayout.LayoutParams marqueeParams =
      new RelativeLayout.LayoutParams(
        marqueeWidth,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    marqueeParams.addRule(RelativeLayout.ALIGN_TOP, 100);
    marqueeParams.addRule(RelativeLayout.ALIGN_LEFT, 100);
    marqueeParams.leftMargin = dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_LEFT);
    marqueeParams.topMargin = dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_TOP);

    return marqueeParams;
  }

  /**
   * Returns null when the AdManager marquee text is empty or the computed width is exactly zero;
   * otherwise it creates the bar and positions it over the image area. It does not assign the
   * marquee field, so the caller must store and add the result.
   */
  protected CountdownBar createMarquee() {
    CountdownBar cb = null;
    String text = AdManager.getInstance(activity).getMarqueeText();

    if (StringUtils.isEmpty(text)) {
    } else {
      int marqueeWidth =
        bodyWidth
        - dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_LEFT)
        - dimensionProvider.getDimension(Dimension.CARD_MARQUEE_MARGIN_RIGHT);
      RelativeLayout.LayoutParams p =
        new RelativeLayout.LayoutParams(
          marqueeWidth,
          dimensionProvider.getDimension(Dimension.CARD_MARQUEE_TEXT_HEIGHT));
      BarStyle s = new BarStyle();
      s.text = text;
      s.textColor = 0xffffffff;
      s.shadowColor = Color.parseColor("#7f7f7f");
      s.layoutParams = p;
      s.textSize = dimensionProvider.getDimension(Dimension.CARD_MARQUEE_TEXT_SIZE);
      s.speed = dimensionProvider.getDimension(Dimension.MARQUEE_CHANGE_POSITION);

      if (marqueeWidth == 0) {
      } else {
        cb = CountdownBar.create(activity, s);
        cb.updateLayout(buildMarqueeParams(marqueeWidth));
      }
    }

    return cb;
  }
}
