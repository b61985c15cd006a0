/*
 * Forwards a native ad's calls to a NativeAdImpl object created by reflection when onModuleLoaded
 * receives a class loader. The context and placement id are kept only until that object is built;
 * the Method fields then mark the wrapper as ready. Before that, the setters, loadAd and the view
 * registration calls wrap themselves in a NamedTask for postTask and re-enter once loaded, while
 * the getters answer null or false. displayImage uses one static Method shared by all instances.
 */
package com.torrobex.sdk.bridge;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.__AdListener;
import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class NativeAdWrapper extends AdProxy {

  /**
   * This private field hides the inherited context, so only this class's code sees the value
   * stored here.
   */
  private Context context = null;
  private String placementId = null;

  private Method setAdListenerMethod = null;
  private Method loadAdMethod = null;
  private Method registerViewMethod = null;
  private Method registerViewWithListMethod = null;
  private Method setOnTouchListenerMethod = null;
  private Method unregisterViewMethod = null;
  private Method getAdTitleMethod = null;
  private Method getAdIconMethod = null;
  private Method getAdCallToActionMethod = null;
  private Method getAdBodyMethod = null;
  private Method hasVideoContentMethod = null;

  /**
   * Static, so no instance is needed, but it does nothing until some wrapper has loaded the
   * module. The null receiver calls downloadAndDisplayImage as a static method of the loaded
   * class.
   */
  public static void displayImage(NativeAd.Image image, ImageView imageView) {
    if (downloadAndDisplayImageMethod != null) {
      try {
        downloadAndDisplayImageMethod.invoke(null, new Object[] { image, imageView });
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  private static Method downloadAndDisplayImageMethod = null;

  public NativeAdWrapper(SdkManager sdkManager, Context context, String placementId) {
    this.context = context;
    this.placementId = placementId;
    this.bindTo(sdkManager);
  }

  @Override
  protected boolean onModuleLoaded(DexClassLoader loader) {
    try {
      Class<?> clazz = loader.loadClass("com.torrobex.sdk.NativeAdImpl");
      // Only the first wrapper to load resolves it. Because this runs before the constructor
      // lookup, it stays set even if the rest of that load fails.
      if (downloadAndDisplayImageMethod == null) {
        downloadAndDisplayImageMethod = clazz.getMethod("downloadAndDisplayImage", new Class<?>[] { NativeAd.Image.class, ImageView.class });
      }
      Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { Context.class, String.class });
      proxyInstance = constructor.newInstance(new Object[] { context, placementId });
      // Both are cleared after the constructor call, so the wrapper no longer holds them once the
      // implementation is built.
      context = null;
      placementId = null;

      setAdListenerMethod = clazz.getMethod("setAdListener", new Class<?>[] { __AdListener.class });
      loadAdMethod = clazz.getMethod("loadAd", new Class<?>[] { long.class });
      registerViewMethod = clazz.getMethod("registerViewForInteraction", new Class<?>[] { View.class });
      // This overload is picked by its (View, List) parameter types, distinct from the single-View
      // lookup above.
      registerViewWithListMethod = clazz.getMethod("registerViewForInteraction", new Class<?>[] { View.class, List.class });
      setOnTouchListenerMethod = clazz.getMethod("setOnTouchListener", new Class<?>[] { View.OnTouchListener.class });
      unregisterViewMethod = clazz.getMethod("unregisterView", new Class<?>[] {});
      getAdTitleMethod = clazz.getMethod("getAdTitle", new Class<?>[] {});
      getAdIconMethod = clazz.getMethod("getAdIcon", new Class<?>[] {});
      getAdCallToActionMethod = clazz.getMethod("getAdCallToAction", new Class<?>[] {});
      getAdBodyMethod = clazz.getMethod("getAdBody", new Class<?>[] {});
      hasVideoContentMethod = clazz.getMethod("hasVideoContent", new Class<?>[] {});

      bindMethods(clazz);

      // true is returned only after every lookup succeeds. Any failure is logged and returns
      // false, leaving the fields resolved so far set.
      return true;
    } catch (Exception e) {
      SdkLog.error(e);
      return false;
    }
  }

  /**
   * Returns the raw implementation object, which is null until loading succeeds.
   * MediaViewWrapper.setNativeAd needs this object, not the wrapper.
   */
  public Object getNativeAdImpl() {
    return this.proxyInstance;
  }

  public synchronized void setAdListener(final __AdListener adListener) {
    if (setAdListenerMethod == null) {
      postTask(new NamedTask("SET_AD_LISTENER") {
        @Override
        public void run() {
          setAdListener(adListener);
        }
      });
    } else {
      try {
        setAdListenerMethod.invoke(proxyInstance, adListener);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void loadAd(final long time) {
    if (loadAdMethod == null) {
      // The task has no key, so under addPendingTask every loadAd call made before loading stays
      // queued.
      postTask(new NamedTask() {
        @Override
        public void run() {
          loadAd(time);
        }
      });
    } else {
      try {
        loadAdMethod.invoke(proxyInstance, time);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void registerViewForInteraction(final View view) {
    if (registerViewMethod == null) {
      postTask(new NamedTask("REGISTER_VIEW_FOR_INTERACTION") {
        @Override
        public void run() {
          registerViewForInteraction(view);
        }
      });
    } else {
      try {
        registerViewMethod.invoke(proxyInstance, view);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void registerViewForInteractionWithList(final View view, final List list) {
    if (registerViewWithListMethod == null) {
      // The key differs from REGISTER_VIEW_FOR_INTERACTION, so an early call to each overload can
      // stay pending side by side under addPendingTask.
      postTask(new NamedTask("REGISTER_VIEW_FOR_INTERACTION2") {
        @Override
        public void run() {
          registerViewForInteractionWithList(view, list);
        }
      });
    } else {
      try {
        registerViewWithListMethod.invoke(proxyInstance, view, list);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setOnTouchListener(final View.OnTouchListener listener) {
    if (setOnTouchListenerMethod == null) {
      postTask(new NamedTask("SET_ON_TOUCH_LISTENER") {
        @Override
        public void run() {
          setOnTouchListener(listener);
        }
      });
    } else {
      try {
        setOnTouchListenerMethod.invoke(proxyInstance, listener);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void unregisterView() {
    if (unregisterViewMethod == null) {
      postTask(new NamedTask("UNREGISTER_VIEW") {
        @Override
        public void run() {
          unregisterView();
        }
      });
    } else {
      try {
        unregisterViewMethod.invoke(proxyInstance);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Getters are not queued: before loading, or when the call fails, they return null.
   */
  public synchronized String getAdTitle() {
    try {
      if (getAdTitleMethod == null) {
        return null;
      }
      return (String) getAdTitleMethod.invoke(proxyInstance);
    } catch (Exception e) {
      SdkLog.error(e);
      return null;
    }
  }

  public synchronized NativeAd.Image getAdIcon() {
    try {
      if (getAdIconMethod == null) {
        return null;
      }
      // The result is cast to NativeAd.Image; an object of another class throws
      // ClassCastException, which is caught, logged and turned into null.
      return (NativeAd.Image) getAdIconMethod.invoke(proxyInstance);
    } catch (Exception e) {
      SdkLog.error(e);
      return null;
    }
  }

  public synchronized String getAdCallToAction() {
    try {
      if (getAdCallToActionMethod == null) {
        return null;
      }
      return (String) getAdCallToActionMethod.invoke(proxyInstance);
    } catch (Exception e) {
      SdkLog.error(e);
      return null;
    }
  }

  public synchronized String getAdBody() {
    try {
      if (getAdBodyMethod == null) {
        return null;
      }
      return (String) getAdBodyMethod.invoke(proxyInstance);
    } catch (Exception e) {
      SdkLog.error(e);
      return null;
    }
  }

  public synchronized boolean hasVideoContent() {
    try {
      if (hasVideoContentMethod == null) {
        return false;
      }
      // The Boolean result is unboxed; false is returned before loading or on failure.
      return (Boolean) hasVideoContentMethod.invoke(proxyInstance);
    } catch (Exception e) {
      SdkLog.error(e);
      return false;
    }
  }
}
