/*
 * Forwards list-adapter ad calls from the app to a StreamHelperImpl class loaded through a
 * DexClassLoader. The constructor stores its arguments and calls bind with the manager. When
 * onLoad receives the class loader, it builds the implementation into target and resolves one
 * Method handle per forwarded call. Each public method checks its own handle: a null handle means
 * the implementation is not in place, so the call returns a fixed default, or, for setListener
 * only, is posted as a PendingTask that calls setListener again later. Failures inside a forwarded
 * call are logged and turned into the same defaults.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.DexLoaderManager.PendingTask;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection wrapper around the dynamically loaded stream helper implementation.
 * Calls made before the implementation is loaded return default values.
 */
public class StreamAdProxy extends DexProxy {

  /**
   * Constructor arguments, kept only until onLoad builds the implementation.
   */
  private Context context = null;
  private String placementId = null;
  private String contentKey = null;
  /**
   * Passed first to the implementation's constructor, ahead of the context and the two strings.
   */
  private StreamHelper streamHelper = null;

  /**
   * Every handle is assigned only after target has been constructed, so a non-null handle always
   * means target is non-null too.
   */
  private Method releaseMethod = null;
  private Method getKeyMethod = null;
  private Method getAddedPositionMethod = null;
  private Method onPauseMethod = null;
  private Method onResumeMethod = null;
  private Method isAdByPositionMethod = null;
  private Method isAdByViewMethod = null;
  private Method getAdMethod = null;
  private Method getAdWithTimeoutMethod = null;
  private Method getAdAtPositionMethod = null;
  private Method getAdWithLongMethod = null;
  private Method getAdWithIntMethod = null;
  private Method getAdWithIntLongMethod = null;
  private Method onAdLoadedMethod = null;
  private Method onFailedMethod = null;
  private Method getItemViewTypeMethod = null;
  private Method setActiveMethod = null;
  private Method setListenerMethod = null;
  private Method checkIdleMethod = null;
  private Method onScrollMethod = null;
  private Method onScrollStateChangedMethod = null;
  private Method onRecreateMethod = null;
  private Method clearAddedAdMethod = null;
  private Method resetMethod = null;
  private Method toStringMethod = null;

  /**
   * The proxy argument is the StreamHelper passed into the implementation's constructor; key
   * becomes the placement id.
   */
  public StreamAdProxy(SdkManager sdkMgr, StreamHelper proxy, Context context, String key, String contentKey) {
    super();

    // Assigned before bind runs, so the values are already in place whenever onLoad reads them.
    this.context = context;
    this.placementId = key;
    this.contentKey = contentKey;
    this.streamHelper = proxy;

    bind(sdkMgr);
  }

  @Override
  protected boolean onLoad(DexClassLoader classLoader) {
    boolean loadSucceed = false;

    try {
      // If the class is not found, loadClass throws, the catch logs it, and every handle stays
      // null, so all calls fall back to their defaults.
      Class<?> streamAdClass = classLoader.loadClass("com.torrobex.sdk.StreamHelperImpl");
      // The signature must match exactly: StreamHelper, Context, then two Strings in the order
      // placement id, content key.
      Constructor<?> constructor = streamAdClass.getConstructor(StreamHelper.class, Context.class, String.class, String.class);

      // Once the instance exists, all four constructor arguments are released.
      this.target = constructor.newInstance(this.streamHelper, this.context, this.placementId, this.contentKey);
      // Cleared before the lookups below, so if a lookup then throws, the arguments are already
      // gone and a repeated onLoad would pass nulls to the constructor.
      this.context = null;
      this.placementId = null;
      this.contentKey = null;
      this.streamHelper = null;

      // Lookups run one by one; if one throws, the handles resolved before it stay set and their
      // methods still work, while later handles remain null even though onLoad returns false.
      this.releaseMethod = streamAdClass.getMethod("release");
      this.getKeyMethod = streamAdClass.getMethod("getKey");
      this.getAddedPositionMethod = streamAdClass.getMethod("getAddedPosition");
      this.onPauseMethod = streamAdClass.getMethod("onPause");
      this.onResumeMethod = streamAdClass.getMethod("onResume");
      // The two isAd handles are told apart only by parameter type, int versus View.
      this.isAdByPositionMethod = streamAdClass.getMethod("isAd", int.class);
      this.isAdByViewMethod = streamAdClass.getMethod("isAd", View.class);
      // getAD has six overloads resolved by exact parameter lists; for example, int,int is the
      // layout-id form and int,long the timeout form.
      this.getAdMethod = streamAdClass.getMethod("getAD", int.class, boolean.class);
      this.getAdWithTimeoutMethod = streamAdClass.getMethod("getAD", int.class, boolean.class, long.class);
      this.getAdAtPositionMethod = streamAdClass.getMethod("getAD", int.class);
      this.getAdWithLongMethod = streamAdClass.getMethod("getAD", int.class, long.class);
      this.getAdWithIntMethod = streamAdClass.getMethod("getAD", int.class, int.class);
      this.getAdWithIntLongMethod = streamAdClass.getMethod("getAD", int.class, int.class, long.class);
      // The implementation's method is spelled onADLoaded and takes a key String, the ad Object
      // and a RequestInfo, in that order.
      this.onAdLoadedMethod = streamAdClass.getMethod("onADLoaded",
              String.class, Object.class, RequestInfo.class);
      this.onFailedMethod = streamAdClass.getMethod("onFailed", Object.class, int.class);
      this.getItemViewTypeMethod = streamAdClass.getMethod("getItemViewType", int.class);
      // Resolves the implementation's no-argument setActive; the lookup throws if it only declares
      // one with parameters.
      this.setActiveMethod = streamAdClass.getMethod("setActive");
      this.setListenerMethod = streamAdClass.getMethod("setListener", StreamHelper.ADListener.class);
      this.checkIdleMethod = streamAdClass.getMethod("checkIdle");
      this.onScrollMethod = streamAdClass.getMethod("onScroll",
              AbsListView.class, int.class, int.class, int.class);
      this.onScrollStateChangedMethod = streamAdClass.getMethod("onScrollStateChanged",
              AbsListView.class, int.class);
      this.onRecreateMethod = streamAdClass.getMethod("onRecreate");
      this.clearAddedAdMethod = streamAdClass.getMethod("clearAddedAd");
      this.resetMethod = streamAdClass.getMethod("reset");
      // getMethod also finds inherited public methods, so this resolves to Object's toString when
      // the class declares none.
      this.toStringMethod = streamAdClass.getMethod("toString");

      // Reached only when the constructor and every lookup above succeeded.
      loadSucceed = true;
    } catch (Exception e) {
      SdkLog.error(e);
    }

    return loadSucceed;
  }

  /**
   * No method in this class is synchronized. Before load, calls return defaults and are dropped,
   * except setListener, which is queued.
   */
  public void release() {
    // The same guard, invoke, then log pattern repeats in every forwarding method below;
    // exceptions thrown inside the implementation arrive wrapped and are logged here, not
    // rethrown.
    if (null != this.releaseMethod) {
      try {
        this.releaseMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public String getKey() {
    // Empty string before load or when the call fails.
    String result = "";

    if (null != this.getKeyMethod) {
      try {
        // If the implementation returns null, the cast passes and null replaces the empty-string
        // default.
        result = (String) this.getKeyMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  public List<Integer> getAddedPosition() {
    // null, not an empty list, before load or on failure, so callers must check for null.
    List<Integer> posList = null;

    if (null != this.getAddedPositionMethod) {
      try {
        // The cast is unchecked: the list's element types are not verified here, so a wrong
        // element type would only fail where the caller reads an element as an Integer.
        posList = (List<Integer>) this.getAddedPositionMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return posList;
  }

  public void onPause() {
    if (null != this.onPauseMethod) {
      try {
        this.onPauseMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void onResume() {
    if (null != this.onResumeMethod) {
      try {
        this.onResumeMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public boolean isAd(int position) {
    // false before load or when the call fails.
    boolean isAd = false;

    if (null != this.isAdByPositionMethod) {
      try {
        // A null return fails when unboxed, before the assignment, so isAd keeps false and the
        // error is logged.
        isAd = (Boolean) this.isAdByPositionMethod.invoke(this.target, position);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return isAd;
  }

  public boolean isAd(View convertView) {
    boolean isAd = false;

    if (null != isAdByViewMethod) {
      try {
        // The view is passed as is; a null view goes to the implementation unchanged.
        isAd = (Boolean) this.isAdByViewMethod.invoke(this.target, convertView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return isAd;
  }

  public View getAD(int position, boolean useConvertView) {
    // Each getAD variant yields null before load or when the call fails.
    View result = null;

    // Java picks the getAD overload from the static argument types: getAD(5, 100) resolves to the
    // int,int form, while getAD(5, 100L) resolves to the int,long timeout form.
    if (null != getAdMethod) {
      try {
        result = (View) this.getAdMethod.invoke(this.target, position, useConvertView);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  public View getAD(int position, boolean useConvertView, long timeout) {
    View result = null;

    if (null != getAdWithTimeoutMethod) {
      try {
        result = (View) this.getAdWithTimeoutMethod.invoke(this.target, position, useConvertView, timeout);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  public View getAD(int position) {
    View result = null;

    if (null != getAdAtPositionMethod) {
      try {
        result = (View) this.getAdAtPositionMethod.invoke(this.target, position);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  /**
   * Reached only with a long second argument; an int literal matches the int,int overload first.
   */
  public View getAD(int position, long timeout) {
    View result = null;

    if (null != getAdWithLongMethod) {
      try {
        result = (View) this.getAdWithLongMethod.invoke(this.target, position, timeout);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  /**
   * The int,int form; its second argument is forwarded as listItemCount.
   */
  public View getAD(int position, int listItemCount) {
    View result = null;

    if (null != getAdWithIntMethod) {
      try {
        result = (View) this.getAdWithIntMethod.invoke(this.target, position, listItemCount);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  public View getAD(int position, int listItemCount, long timeout) {
    View result = null;

    if (null != getAdWithIntLongMethod) {
      try {
        // All three primitives are boxed into the invoke call and unboxed back by reflection into
        // the matching int, int, long parameters.
        result = (View) this.getAdWithIntLongMethod.invoke(this.target, position, listItemCount, timeout);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

  public void onAdLoaded(String key, Object ad, RequestInfo info) {
    if (null != this.onAdLoadedMethod) {
      try {
        // Every argument, including a null key, ad or info, is forwarded unchanged.
        this.onAdLoadedMethod.invoke(this.target, key, ad, info);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void onFailed(Object adObj, int errorCode) {
    if (null != this.onFailedMethod) {
      try {
        // The error code is boxed on the way in and unboxed into the implementation's int
        // parameter.
        this.onFailedMethod.invoke(this.target, adObj, errorCode);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public int getItemViewType(int position) {
    // -1 before load or when the call fails.
    int viewType = -1;

    if (null != this.getItemViewTypeMethod) {
      try {
        // A null Integer from the implementation fails when unboxed, leaving viewType at -1.
        viewType = (Integer) getItemViewTypeMethod.invoke(this.target, position);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return viewType;
  }

  public void setActive() {
    if (null != this.setActiveMethod) {
      try {
        this.setActiveMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * The only call in this class that is queued instead of dropped, so a listener set before load
   * still reaches the implementation.
   */
  public void setListener(final StreamHelper.ADListener l) {
    // The task calls this same method again when replayed; if the handle is still null at that
    // moment, the call queues itself once more.
    if (null == this.setListenerMethod) {
      // implementation not loaded yet, defer the call
      postTask(new PendingTask("SET_STREAMHELPER_AD_LISTENER") {

        @Override
        public void run() {
          setListener(l);
        }

      });
    } else {
      try {
        // With the handle set, the listener goes straight to the implementation on the calling
        // thread.
        this.setListenerMethod.invoke(this.target, l);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void checkIdle() {
    if (null != this.checkIdleMethod) {
      try {
        this.checkIdleMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if (null != this.onScrollMethod) {
      try {
        // The three counts are forwarded in the same order as
        // AbsListView.OnScrollListener.onScroll.
        this.onScrollMethod.invoke(this.target, view, firstVisibleItem, visibleItemCount, totalItemCount);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (null != this.onScrollStateChangedMethod) {
      try {
        // The scroll state is forwarded as the raw int from the list view callback.
        this.onScrollStateChangedMethod.invoke(this.target, view, scrollState);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void onRecreate() {
    if (null != this.onRecreateMethod) {
      try {
        // Like the other lifecycle calls here, this is dropped without any record if the
        // implementation has not loaded.
        this.onRecreateMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void clearAddedAd() {
    if (null != this.clearAddedAdMethod) {
      try {
        this.clearAddedAdMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void reset() {
    if (null != this.resetMethod) {
      try {
        this.resetMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Overrides Object.toString and yields an empty string until the implementation is loaded.
   */
  @Override
  public String toString() {
    String result = "";

    if (null != this.toStringMethod) {
      try {
        // Invoked on target, not on this proxy, so the implementation's own toString runs and this
        // method does not recurse into itself; a null return replaces the empty-string default.
        result = (String) this.toStringMethod.invoke(this.target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }

    return result;
  }

}
