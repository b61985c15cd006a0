/*
 * Lets an app drive a native ad's media view, whose class is the nested MediaView of the loaded
 * NativeAdImpl, built in onModuleLoaded around the given container layout. After that, every
 * control call is forwarded by reflection to the view object. While a Method field is still null,
 * most calls wrap themselves in a NamedTask for postTask and re-enter once it is set; isMute and
 * isFullScreen instead answer with a fixed default. Calls are synchronized, and all but
 * isFullScreen log exceptions instead of rethrowing them.
 */
package com.torrobex.sdk.bridge;

import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MediaViewWrapper extends RemoteModule {

  /**
   * Holds the layout only until onModuleLoaded passes it to the MediaView constructor; it is then
   * cleared.
   */
  private RelativeLayout containerLayout = null;
  /**
   * The loaded MediaView object that every reflective call targets; it is null until loading
   * succeeds.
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

  public MediaViewWrapper(SdkManager sdkManager, RelativeLayout containerLayout) {
    this.containerLayout = containerLayout;
    this.bindTo(sdkManager);
  }

  @Override
  protected boolean onModuleLoaded(DexClassLoader loader) {
    try {
      // NativeAdImpl is loaded here only as the parameter type of setNativeAd; the view itself is
      // the nested MediaView class.
      Class<?> classObj = loader.loadClass("com.torrobex.sdk.NativeAdImpl");
      Class<?> classMediaView = loader.loadClass("com.torrobex.sdk.NativeAdImpl$MediaView");
      Constructor<?> constructorMethod = classMediaView.getConstructor(new Class<?>[] { RelativeLayout.class });
      mediaView = constructorMethod.newInstance(new Object[] { containerLayout });
      containerLayout = null;
      // Because the parameter type is the loaded NativeAdImpl, Method.invoke rejects any other
      // object. setNativeAd therefore needs the implementation object, such as the one
      // NativeAdWrapper.getNativeAdImpl returns, not the wrapper.
      setNativeAdMethod = classMediaView.getMethod("setNativeAd", new Class<?>[] { classObj });
      playMethod = classMediaView.getMethod("play", new Class<?>[]{});
      stopMethod = classMediaView.getMethod("stop", new Class<?>[]{});
      muteMethod = classMediaView.getMethod("mute", new Class<?>[]{});
      unmuteMethod = classMediaView.getMethod("unmute", new Class<?>[]{});
      isMuteMethod = classMediaView.getMethod("isMute", new Class<?>[]{});
      setAutoplayMethod = classMediaView.getMethod("setAutoplay", new Class<?>[]{ boolean.class });
      setFullScreenModeMethod = classMediaView.getMethod("setFullScreenMode", new Class<?>[]{ NativeAd.FullScreenMode.class });
      isFullScreenMethod = classMediaView.getMethod("isFullScreen", new Class<?>[]{});
      setTouchListenerMethod = classMediaView.getMethod("setTouchListener", new Class<?>[]{ View.OnTouchListener.class });
      onWindowVisibilityChangedMethod = classMediaView.getMethod("onWindowVisibilityChanged", new Class<?>[]{ int.class });
      destroyMethod = classMediaView.getMethod("destroy", new Class<?>[]{});
    } catch (Exception e) {
      SdkLog.error(e);
      return false;
    }
    return true;
  }

  public synchronized void setNativeAd(final Object nativeAd) {
    if (setNativeAdMethod == null) {
      postTask(new NamedTask("SET_NATIVE_AD") {
        @Override
        public void run() {
          setNativeAd(nativeAd);
        }
      });
    } else {
      try {
        setNativeAdMethod.invoke(mediaView, nativeAd);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void play() {
    if (playMethod == null) {
      // play and stop share the key PLAYBACK_CONTROL, and SdkLoader.addPendingTask drops a pending
      // task with that key. So if play and then stop are called before loading, only the stop task
      // is left in that queue.
      postTask(new NamedTask("PLAYBACK_CONTROL") {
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
    if (stopMethod == null) {
      postTask(new NamedTask("PLAYBACK_CONTROL") {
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
    if (muteMethod == null) {
      // mute and unmute likewise share VOLUME_CONTROL, so only the last of them called before
      // loading stays queued there.
      postTask(new NamedTask("VOLUME_CONTROL") {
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
    if (unmuteMethod == null) {
      postTask(new NamedTask("VOLUME_CONTROL") {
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
   * Before loading, and whenever the call throws, the view is reported as muted.
   */
  public synchronized boolean isMute() {
    try {
      if (isMuteMethod == null) {
        return true;
      } else {
        return (boolean) isMuteMethod.invoke(mediaView);
      }
    } catch (Exception e) {
      SdkLog.error(e);
      return true;
    }
  }

  public synchronized void destroy() {
    if (destroyMethod == null) {
      // The task has no key, so it neither replaces nor is replaced by another queued task.
      postTask(new NamedTask() {
        @Override
        public void run() {
          destroy();
        }
      });
    } else {
      try {
        destroyMethod.invoke(mediaView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setTouchListener(final View.OnTouchListener listener) {
    if (setTouchListenerMethod == null) {
      postTask(new NamedTask("SET_TOUCH_LISTENER") {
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

  /**
   * The task is keyed by SET_AUTOPLAY, so of several calls made before loading, only the last
   * value is kept pending under addPendingTask.
   */
  public synchronized void setAutoplay(final boolean autoplay) {
    if (setAutoplayMethod == null) {
      postTask(new NamedTask("SET_AUTOPLAY") {
        @Override
        public void run() {
          setAutoplay(autoplay);
        }
      });
    } else {
      try {
        setAutoplayMethod.invoke(mediaView, autoplay);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setFullScreenMode(final NativeAd.FullScreenMode mode) {
    if (setFullScreenModeMethod == null) {
      postTask(new NamedTask("SET_FULLSCREEN_MODE") {
        @Override
        public void run() {
          setFullScreenMode(mode);
        }
      });
    } else {
      try {
        setFullScreenModeMethod.invoke(mediaView, mode);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }


  /**
   * Returns false before loading. An exception also yields false, and this is the one call in the
   * class that does not log it.
   */
  public synchronized boolean isFullScreen() {
      try {
          if (isFullScreenMethod == null) {
              return false;
          }
          return (boolean) isFullScreenMethod.invoke(mediaView);
      } catch (Exception e) {
          return false;
      }
  }

  /**
   * visibility is forwarded unchanged. The keyed task means only the latest value passed before
   * loading stays pending under addPendingTask.
   */
  public synchronized void onWindowVisibilityChanged(final int visibility) {
    if (onWindowVisibilityChangedMethod == null) {
      postTask(new NamedTask("ON_WINDOW_VISIBILITY_CHANGED") {
        @Override
        public void run() {
          onWindowVisibilityChanged(visibility);
        }
      });
    } else {
      try {
        onWindowVisibilityChangedMethod.invoke(mediaView, visibility);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }
}
