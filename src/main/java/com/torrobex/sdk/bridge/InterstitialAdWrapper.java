/*
 * Forwards interstitial ad calls to an InterstitialAdImpl object that is built by reflection in
 * onModuleLoaded. Each Method field stays null until loading succeeds, so null also means "not
 * loaded yet". Before that, the setters and loadAd wrap themselves in a NamedTask for postTask,
 * show, close and release do nothing, and hasVideoContent answers false. Every call is
 * synchronized, and exceptions are logged rather than thrown.
 */
package com.torrobex.sdk.bridge;

import android.content.Context;

import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class InterstitialAdWrapper extends AdProxy {
	private Method loadAdMethod = null;
	private Method showMethod = null;
	private Method showSizedMethod = null;
	private Method setAdListenerMethod = null;
	private Method destroyMethod = null;
	private Method setAutoCloseMethod = null;
	private Method closeMethod = null;
	private Method hasVideoContentMethod = null;

	/**
	 * The placement id waits in the inherited className field until onModuleLoaded passes it to
	 * the implementation's constructor, after which it is cleared.
	 */
	public InterstitialAdWrapper(SdkManager sdkManager, Context context, String placementId) {
		this.context = context;
		this.className = placementId;
		this.bindTo(sdkManager);
	}

	@Override
	protected boolean onModuleLoaded(DexClassLoader loader) {
		try {
			Class<?> clazz = loader
							.loadClass("com.torrobex.sdk.InterstitialAdImpl");
			Constructor<?> constructor = clazz.getConstructor(
							new Class<?>[] { Context.class, String.class });
			// The instance is created before any method lookup. If a later getMethod fails, false
			// is returned, the instance already exists, and the fields after the failing lookup
			// stay null.
			proxyInstance = constructor.newInstance(new Object[] {
							context, className
			});
			className = null;
			setAdListenerMethod = clazz.getMethod("setAdListener",
							new Class<?>[] { InterstitialAd.__InterstitialAdListener.class });
			loadAdMethod = clazz.getMethod("loadAd", new Class<?>[] { long.class });
			showMethod = clazz.getMethod("show", new Class<?>[] {});
			showSizedMethod = clazz.getMethod("show", new Class<?>[] { int.class, int.class });
			destroyMethod = clazz.getMethod("destroy", new Class<?>[] {});
			closeMethod = clazz.getMethod("close", new Class<?>[] { Context.class });
			setAutoCloseMethod = clazz.getMethod("setAutoCloseWhenEngaged", new Class<?>[] { boolean.class });
			hasVideoContentMethod = clazz.getMethod("hasVideoContent", new Class<?>[] {});
			bindMethods(clazz);
		} catch (Exception e) {
			SdkLog.error(e);
			return false;
		}
		return true;
	}

	public synchronized void setAdListener(final InterstitialAd.__InterstitialAdListener listener) {
		if (setAdListenerMethod == null) {
			// Before loading, the task calls this method again; by then setAdListenerMethod is
			// set, so the listener reaches the implementation instead of being queued a second
			// time.
			postTask(new NamedTask("SET_INTERSTITIAL_AD_LISTENER") {
				@Override
				public void run() {
					setAdListener(listener);
				}
			});
		} else {
			try {
				setAdListenerMethod.invoke(proxyInstance, listener);
			} catch (Exception e) {
				SdkLog.error(e);
			}
		}
	}

	public synchronized void loadAd(final long time) {
		if (loadAdMethod == null) {
			// A key-less task is never replaced in SdkLoader.addPendingTask, so each loadAd call
			// made before loading stays queued there.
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

	public synchronized void setAutoCloseWhenEngaged(final boolean autoClose) {
		if (setAutoCloseMethod == null) {
			postTask(new NamedTask() {
				@Override
				public void run() {
					setAutoCloseWhenEngaged(autoClose);
				}
			});
		} else {
			try {
				setAutoCloseMethod.invoke(proxyInstance, autoClose);
			} catch (Exception e) {
				SdkLog.error(e);
			}
		}
	}

	/**
	 * Unlike the setters, show is not queued: a call made before loading has no effect.
	 */
	public synchronized void show() {
		try {
			if (showMethod != null) {
				showMethod.invoke(proxyInstance);
			}
		} catch (Exception e) {
			SdkLog.error(e);
		}
	}

  /**
   * This follows the same no-queue rule as show; w and h are boxed and matched to show(int, int).
   */
  public synchronized void showWithSize(int w, int h) {
    try {
      if (showSizedMethod != null) {
        showSizedMethod.invoke(proxyInstance, w, h);
      }
    } catch (Exception e) {
      SdkLog.error(e);
    }
  }

	@Override
	public synchronized void release() {
		// destroy runs before super.release. If destroy throws, super.release is skipped and only
		// the error is logged.
		try {
			if (destroyMethod != null) {
				destroyMethod.invoke(proxyInstance);
			}
			super.release();
		} catch (Exception e) {
			SdkLog.error(e);
		}
	}

	public synchronized void close() {
		try {
			if (closeMethod != null) {
				closeMethod.invoke(proxyInstance, context);
			}
			// context is cleared whether or not closeMethod was reached, so a second close hands
			// the implementation null.
			context = null;
		} catch (Exception e) {
			SdkLog.error(e);
		}
	}

	public synchronized boolean hasVideoContent() {
	  try {
	    if (hasVideoContentMethod == null) {
	      return false;
	    }
	    // The Boolean result is unboxed; false is returned before loading and when the call
	    // throws.
	    return (Boolean) hasVideoContentMethod.invoke(proxyInstance);
	  } catch (Exception e) {
	    SdkLog.error(e);
	    return false;
	  }
	}

}
