/*
 * Wraps the media-view class nested inside the dynamically loaded native ad implementation. The
 * constructor keeps the host RelativeLayout and calls bind; onLoad builds the media view around
 * that layout, drops the reference, and resolves each Method handle. Calls are invoked on the
 * mediaView field rather than on target, and each one catches and logs its own exceptions. Command
 * methods post a PendingTask that re-enters them when their handle is null, while isMute and
 * isFullScreen return a fixed default instead. setNativeAd connects this view to a
 * NativeAdImageProxy by passing along that proxy's loaded ad object.
 */
package com.torrobex.sdk.proxy;

import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.DexLoaderManager.PendingTask;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around the media view of the dynamically loaded native ad implementation.
 * Calls made before the implementation is loaded are queued and replayed later.
 */
public class NativeAdProxy extends DexProxy {

  /**
   * Held only until the media view is constructed around it.
   */
  private RelativeLayout container = null;
  /**
   * The loaded media-view instance that every handle is invoked on. It stays null if onLoad fails
   * before construction.
   */
  private Object mediaView = null;

  private Method setNativeAdMethod = null;
  private Method playMethod = null;
  private Method stopMethod = null;
  private Method muteMethod = null;
  private Method unmuteMethod = null;
  private Method isMuteMethod = null;
  private Method setAutoplayMethod = null;
  private Method setFullScreenModeMethod = null;
  private Method isFullScreenMethod = null;
  private Method setTouchListenerMethod = null;
  private Method onWindowVisibilityChangedMethod = null;
  private Method destroyMethod = null;

  public NativeAdProxy(SdkManager sdkMgr, RelativeLayout container) {
    super();

    this.container = container;

    bind(sdkMgr);
  }

  @Override
  protected boolean onLoad(DexClassLoader classLoader) {
    boolean loadSucceed = false;

    try {
      Class<?> nativeAdClass =
              classLoader.loadClass("com.torrobex.sdk.NativeAdImpl");
      // The dollar sign is the binary-name form that a class loader needs to find a nested class.
      Class<?> mediaViewClass = classLoader.loadClass("com.torrobex.sdk.NativeAdImpl$MediaView");
      Constructor<?> constructor = mediaViewClass.getConstructor(RelativeLayout.class);

      mediaView = constructor.newInstance(container);
      container = null;

      setNativeAdMethod = mediaViewClass.getMethod("setNativeAd", nativeAdClass);
      playMethod = mediaViewClass.getMethod("play");
      stopMethod = mediaViewClass.getMethod("stop");
      muteMethod = mediaViewClass.getMethod("mute");
      unmuteMethod = mediaViewClass.getMethod("unmute");
      isMuteMethod = mediaViewClass.getMethod("isMute");
      setAutoplayMethod = mediaViewClass.getMethod("setAutoplay", boolean.class);
      // The parameter types come from the SDK's own classes, so the loaded code must use the same
      // NativeAd.FullScreenMode and View.OnTouchListener types for these lookups to succeed.
      setFullScreenModeMethod = mediaViewClass.getMethod("setFullScreenMode", NativeAd.FullScreenMode.class);
      isFullScreenMethod = mediaViewClass.getMethod("isFullScreen");
      setTouchListenerMethod = mediaViewClass.getMethod("setTouchListener", View.OnTouchListener.class);
      onWindowVisibilityChangedMethod = mediaViewClass.getMethod("onWindowVisibilityChanged", int.class);
      destroyMethod = mediaViewClass.getMethod("destroy");

      loadSucceed = true;
    } catch (Exception e) {
      SdkLog.error(e);
    }

    return loadSucceed;
  }

  public synchronized void setNativeAd(final NativeAdImageProxy nativeAd) {
    if (null == setNativeAdMethod) {
      // Not loaded yet: queue a task that re-enters this method, which takes the invoke branch
      // once the handle is set. The ad's proxy is captured, and its core object read then.
      postTask(new PendingTask("SET_NATIVE_AD") {

        @Override
        public void run() {
          setNativeAd(nativeAd);
        }

      });
    } else {
      try {
        // If the ad's proxy has not loaded yet, getNativeAd returns null, and null is passed to
        // the media view.
        setNativeAdMethod.invoke(mediaView, nativeAd.getNativeAd());
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void play() {
    if (null == playMethod) {
      // play and stop post tasks with the same tag, "PLAYBACK_CONTROL", and mute and unmute share
      // "VOLUME_CONTROL".
      postTask(new PendingTask("PLAYBACK_CONTROL") {

        @Override
        public void run() {
          play();
        }

      });
    } else {
      try {
        playMethod.invoke(mediaView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void stop() {
    if (null == stopMethod) {
      postTask(new PendingTask("PLAYBACK_CONTROL") {

        @Override
        public void run() {
          stop();
        }

      });
    } else {
      try {
        stopMethod.invoke(mediaView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void mute() {
    if (null == muteMethod) {
      postTask(new PendingTask("VOLUME_CONTROL") {

        @Override
        public void run() {
          mute();
        }

      });
    } else {
      try {
        muteMethod.invoke(mediaView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void unmute() {
    if (null == unmuteMethod) {
      postTask(new PendingTask("VOLUME_CONTROL") {

        @Override
        public void run() {
          unmute();
        }

      });
    } else {
      try {
        unmuteMethod.invoke(mediaView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Returns true when the handle is null. If the invoke throws, result keeps that initial true, so
   * callers see muted whenever the real state is unknown.
   */
  public synchronized boolean isMute() {
    boolean result = true;

    try {
      if (null == isMuteMethod) {
        result = true;
      } else {
        result = (Boolean) isMuteMethod.invoke(mediaView);
      }
    } catch (Exception e) {
      SdkLog.error(e);
    }

    return result;
  }

  public synchronized void destroy() {
    if (null == destroyMethod) {
      // Like loadAd in the image proxy, destroy posts an untagged PendingTask.
      postTask(new PendingTask() {

        @Override
        public void run() {
          destroy();
        }

      });
    } else {
      try {
        this.destroyMethod.invoke(mediaView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setTouchListener(final View.OnTouchListener listener) {
    if (null == setTouchListenerMethod) {
      postTask(new PendingTask("SET_TOUCH_LISTENER") {

        @Override
        public void run() {
          setTouchListener(listener);
        }

      });
    } else {
      try {
        setTouchListenerMethod.invoke(mediaView, listener);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setAutoplay(final boolean autoplay) {
    if (null == setAutoplayMethod) {
      postTask(new PendingTask("SET_AUTOPLAY") {

        @Override
        public void run() {
          setAutoplay(autoplay);
        }

      });
    } else {
      try {
        setAutoplayMethod.invoke(this.mediaView, autoplay);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setFullScreenMode(final NativeAd.FullScreenMode mode) {
    if (null == setFullScreenModeMethod) {
      postTask(new PendingTask("SET_FULLSCREEN_MODE") {

        @Override
        public void run() {
          setFullScreenMode(mode);
        }

      });
    } else {
      try {
        setFullScreenModeMethod.invoke(this.mediaView, mode);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Returns false before loading and also when the invoke throws, because result keeps its initial
   * value.
   */
  public synchronized boolean isFullScreen() {
    boolean result = false;

    try {
      if (null == isFullScreenMethod) {
        result = false;
      } else {
        result = (Boolean) isFullScreenMethod.invoke(this.mediaView);
      }
    } catch (Exception e) {
      // failures are ignored here without logging
    }

    return result;
  }

  public synchronized void onWindowVisibilityChanged(final int visibility) {
    if (null == onWindowVisibilityChangedMethod) {
      postTask(new PendingTask("ON_WINDOW_VISIBILITY_CHANGED") {

        @Override
        public void run() {
          onWindowVisibilityChanged(visibility);
        }

      });
    } else {
      try {
        // The int visibility is boxed to Integer for the reflective call and unboxed to match the
        // int parameter.
        onWindowVisibilityChangedMethod.invoke(this.mediaView, visibility);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

}
