/*
 * Wraps a dynamically loaded splash ad implementation. The constructor stores the Context and
 * activity type and calls bind; onLoad constructs the implementation with them, keeps it in
 * target, clears them, and resolves eight Method handles. Each public method invokes its handle on
 * target if the handle is set and otherwise does nothing, with no queueing and no replay.
 * Exceptions are logged and swallowed. release, setListener, setLoadFailed and both setup
 * overloads are synchronized, while show and close are not.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;

import com.torrobex.sdk.ActivityType;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Reflection wrapper around the dynamically loaded splash ad implementation.
 * Calls made before the implementation is loaded are ignored.
 */
public class SplashAdProxy extends DexProxy {

  /**
   * Consumed by the constructor call in onLoad and then cleared.
   */
  private Context context = null;
  private ActivityType activityType = null;

  /**
   * The handles are resolved in declaration order, so a failed lookup leaves the earlier ones set
   * and the later ones null. Each method checks only its own handle.
   */
  private Method releaseMethod = null;
  private Method setListenerMethod = null;
  private Method setLoadFailed = null;
  private Method setupListMethod = null;
  private Method setupMethod = null;
  private Method showMethod = null;
  private Method showWithSizeMethod = null;
  private Method closeMethod = null;

  public SplashAdProxy(SdkManager sdkMgr, Context context, ActivityType type) {
    super();

    this.context = context;
    activityType = type;

    bind(sdkMgr);
  }

  @Override
  protected boolean onLoad(DexClassLoader classLoader) {
    boolean loadSucceed = false;

    try {
      Class<?> splashClass = classLoader.loadClass("com.torrobex.sdk.SplashImpl");
      Constructor<?> constructor = splashClass.getConstructor(Context.class, ActivityType.class);

      target = constructor.newInstance(this.context, this.activityType);
      this.context = null;
      this.activityType = null;

      this.releaseMethod = splashClass.getMethod("release");
      this.setListenerMethod = splashClass.getMethod("setListener", SplashAD.SplashAdListener.class);
      this.setLoadFailed = splashClass.getMethod("setLoadFailed");
      // The two setup overloads are told apart by their parameter types. For example, setup(list,
      // "p", names) takes the ArrayList/String/String[] handle, and setup(profile, "p", "k", true)
      // takes the Object/String/String/boolean handle.
      this.setupListMethod = splashClass.getMethod("setup", ArrayList.class, String.class, String[].class);
      this.setupMethod = splashClass.getMethod("setup", Object.class, String.class, String.class, boolean.class);
      this.showMethod = splashClass.getMethod("show");
      // The width and height ints are boxed for invoke and unboxed to match this int-pair
      // overload.
      this.showWithSizeMethod = splashClass.getMethod("show", int.class, int.class);
      // close takes its own Context argument, because the Context given to the constructor has
      // been cleared by this point.
      this.closeMethod = splashClass.getMethod("close", Context.class);


      loadSucceed = true;
    } catch (Exception e) {
      SdkLog.error(e);
    }

    return loadSucceed;
  }

  public synchronized void release() {
    if (null != this.releaseMethod) {
      try {
        this.releaseMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setListener(SplashAD.SplashAdListener listener) {
    if (null != this.setListenerMethod) {
      try {
        this.setListenerMethod.invoke(this.target, listener);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setLoadFailed() {
    if (null != this.setLoadFailed) {
      try {
        this.setLoadFailed.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setup(ArrayList<Object> profiles, String placement, String[] placements) {
    if (null != this.setupListMethod) {
      try {
        this.setupListMethod.invoke(this.target, profiles, placement, placements);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public synchronized void setup(Object profile, String placement, String key, boolean fullScreen) {
    if (null != this.setupMethod) {
      try {
        this.setupMethod.invoke(this.target, profile, placement, key, fullScreen);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Not synchronized, so show can run at the same time as a synchronized call on this proxy, such
   * as setup or release.
   */
  public void show() {
    if (null != this.showMethod) {
      try {
        this.showMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void show(int width, int height) {
    if (null != this.showWithSizeMethod) {
      try {
        this.showWithSizeMethod.invoke(this.target, width, height);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * The Context passed here is forwarded unchanged to the loaded close method.
   */
  public void close(Context context) {
    if (null != this.closeMethod) {
      try {
        this.closeMethod.invoke(this.target, context);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

}
