/*
 * Shows up to three images as a timed slideshow that crossfades from one to the next in a loop.
 * attachTo adds a white backing view with id 100 and stacks one image view on it for each IMAGE1
 * to IMAGE3 asset present, all sharing the same params, and shows the first. When a handler
 * exists, start posts a runnable every 100 ms that feeds the clock into advance. advance counts
 * elapsed time and starts a crossfade once displayTime has passed, and stop removes the runnable.
 * Display and transition times are in milliseconds, default to 3000 and 500, and can be overridden
 * by profile flags.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.AdFormat;

import java.util.ArrayList;

public class CarouselCard extends ExpandableCard {
  public static class Factory implements CardFactory {
    @Override
    public AdPlayer create(Activity context, AdFormat format, ADProfile adProfile, CardFactory.CardEventListener listener) {
      return new CarouselCard(context, format, adProfile, listener);
    }
  }

  private static final AssetType[] IMAGE_KEYS = new AssetType[] {
    AssetType.IMAGE1,
    AssetType.IMAGE2,
    AssetType.IMAGE3
  };

  /**
   * Stays -1 until attachTo finds at least one slide; after that it is the index of the slide
   * showing or fading in.
   */
  protected int currentIndex = -1;
  /**
   * -1 means no tick has been seen yet, so the next advance only records the time.
   */
  protected long lastTick = -1l;
  protected long elapsedTime = 0l;
  protected long displayTime = 3000;
  protected long transitionTime = 500l;
  protected View backgroundView = null;

  public CarouselCard(Activity context, AdFormat format,
      ADProfile adProfile, CardFactory.CardEventListener listener) {
    super(context, format, adProfile, listener);

    if (profile.hasFlag(ADProfile.ProfileFlag.TRANSITION_TIME)) {
      transitionTime = (long) profile.getFlagValue(ADProfile.ProfileFlag.TRANSITION_TIME);
    }

    if (profile.hasFlag(ADProfile.ProfileFlag.DISPLAY_TIME)) {
      displayTime = (long) profile.getFlagValue(ADProfile.ProfileFlag.DISPLAY_TIME);
    }
  }

  /**
   * The height is IMAGE1's height scaled to bodyWidth. The top margin uses borderSize, which
   * computeTotalHeight has already set when attachTo calls this, because super.attachTo runs
   * applyLayout first.
   */
  protected RelativeLayout.LayoutParams createImageParams() {
    int h = computeImageHeight(AssetType.IMAGE1);
    RelativeLayout.LayoutParams p;
    p = new RelativeLayout.LayoutParams(bodyWidth, h);
    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
    p.topMargin = borderSize + dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);

    return p;
  }

  @Override
  public void attachTo(RelativeLayout rootLayout) {
    super.attachTo(rootLayout);

    View background = null;
    RelativeLayout.LayoutParams p = createImageParams();
    background = new View(activity);
    background.setLayoutParams(p);
    background.setBackgroundColor(Color.WHITE);
    background.setId(100);

    backgroundView = background;
    rootLayout.addView(backgroundView);

    addShadows((ViewGroup)rootLayout);

    // Slides are added after the backing view and its shadows, so they draw on top of it. All
    // slides share the params p, so they occupy the same rectangle.
    slideViews = new ArrayList<View>();

    for (AssetType type : IMAGE_KEYS) {
      if (profile.hasAsset(type)) {
        ImageView slide = new ImageView(activity);

        slide.setScaleType(ImageView.ScaleType.FIT_START);
        slide.setLayoutParams(p);
        slide.setOnClickListener(clickListener);
        // Starts hidden and fully transparent so that crossfade can fade it in from zero.
        ViewHelper.setAlpha(slide, 0.0f);
        slide.setVisibility(View.INVISIBLE);
        bindView(type, slide);

        slideViews.add(slide);
        rootLayout.addView(slide);
      }
    }

    lastTick = -1l;

    if (slideViews.size() > 0) {
      currentIndex = 0;

      View first = slideViews.get(currentIndex);
      first.setVisibility(View.VISIBLE);
      ViewHelper.setAlpha(first, 1.0f);
    }
  }

  @Override
  protected void relayout() {
    super.relayout();

    RelativeLayout.LayoutParams p = createImageParams();
    backgroundView.setLayoutParams(p);

    if (slideViews == null || slideViews.size() <= 0) {
      return;
    }

    for (View slide : slideViews) {
      slide.setLayoutParams(p);
    }
  }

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

    h = (int)(((float)bodyWidth / w) * h);

    cardHeight = h;

    return h;
  }

  /**
   * Fades the outgoing slide to transparent and hides it when the fade ends. The incoming slide
   * becomes visible as its fade starts and rises to opaque. Both fades run for transitionTime.
   */
  private void crossfade(int fromIndex, int toIndex) {
    final View from = slideViews.get(fromIndex);
    final View to = slideViews.get(toIndex);

    ViewPropertyAnimator.animate(from)
      .alpha(0.0f)
      .setDuration(transitionTime)
      .setListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          from.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      })
      .start();

    ViewPropertyAnimator.animate(to)
      .alpha(1.0f)
      .setDuration(transitionTime)
      .setListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          to.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      })
      .start();
  }

  /**
   * Always returns true, so the tick runnable keeps rescheduling itself until stop removes it. The
   * first call after a reset only records the time.
   */
  protected boolean advance(long now) {
    long dt = 0;

    if (lastTick == -1l) {
      lastTick = now;
      return true;
    } else {
      dt = now - lastTick;
      lastTick = now;
    }

    elapsedTime += dt;

    if (elapsedTime > displayTime && slideViews.size() > 0) {
      int prevIndex = currentIndex;
      currentIndex = (currentIndex + 1) % slideViews.size();
      crossfade(prevIndex, currentIndex);
      // Starting the count at minus transitionTime keeps fade time from counting as display time.
      // With 3000 and 500, the next swap comes once more than 3500 ms have passed: 500 for the
      // fade and 3000 shown. Because ticks come every 100 ms, a swap can land up to about one tick
      // late.
      elapsedTime = 0 - transitionTime;
    }

    return true;
  }

  private Runnable tickRunnable = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself only while a handler exists; stop ends the loop by removing the posted
      // runnable.
      if (advance(System.currentTimeMillis()) && handler != null) {
        handler.postDelayed(tickRunnable, 100);
      }
    }
  };

  @Override
  public boolean start() {
    if (!super.start()) {
      return false;
    }

    // Resets the clock so a restart waits a full displayTime before the next swap; this advance
    // call only seeds lastTick.
    lastTick = -1l;
    elapsedTime = 0l;

    if (advance(System.currentTimeMillis()) && handler != null) {
      // Removing any pending runnable first keeps a repeated start from leaving two tick loops
      // running.
      handler.removeCallbacks(tickRunnable);
      handler.postDelayed(tickRunnable, 100);
    }

    return true;
  }

  @Override
  public boolean stop() {
    if (!super.stop()) {
      return false;
    }

    if (handler != null) {
      handler.removeCallbacks(tickRunnable);
    }

    return true;
  }
}
