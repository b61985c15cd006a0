/*
 * Forwards stream-position calls by reflection to a com.torrobex.sdk.StreamPositionManager object
 * loaded from the DexClassLoader. onLoad builds that object as target and stores each public
 * method it finds in a Method field. Each wrapper then checks its field, invokes the method on
 * target, unboxes the result and returns it. When a method was not found or the call throws, the
 * wrapper logs any exception and returns a fixed fallback, so callers get usable values before and
 * without the loaded code.
 */
package com.torrobex.sdk.proxy;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class StreamPositionProxy extends DexProxy {

  /**
   * Each field stays null until onLoad finds its method; a null field makes its wrapper a no-op or
   * a fallback.
   */
  private Method mGetTargetIndexMethod = null;
  private Method mIsInStreamServingRangeMethod = null;
  private Method mIsOverLastAddPositionMethod = null;
  private Method mIncreaseAdPlaceMethod = null;
  private Method mGetAdPlaceMethod = null;
  private Method mResetPositionMethod = null;
  private Method mSetStreamMinimumServingPositionMethod = null;
  private Method mSetStreamMaximumServingPositionMethod = null;
  private Method mSetLastAddedPositionMethod = null;
  private Method mSetFirstVisiblePositionMethod = null;
  private Method mSetLastVisiblePositionMethod = null;
  private Method mGetLastAddedPositionMethod = null;
  private Method mGetFirstVisiblePositionMethod = null;
  private Method mGetLastVisiblePositionMethod = null;
  private Method mGetStreamMinimumServingPositionMethod = null;
  private Method mGetStreamMaximumServingPositionMethod = null;
  private Method mToStringMethod = null;
  private Method mIsFirstRequestMethod = null;
  private Method mSetFirstRequestMethod = null;

  public StreamPositionProxy(SdkManager sdkManager) {
    bind(sdkManager);
  }

  /**
   * Requires a public no-argument constructor and public methods with exactly these parameter
   * types, with int and boolean matched as primitives. Lookups run in order and stop at the first
   * failure, so target and the fields set before it stay usable while later ones stay null. The
   * result is true only when every lookup succeeds.
   */
  @Override
  protected boolean onLoad(DexClassLoader dexLoader) {

    boolean result = false;

    try {
      Class<?> spmClass =
          dexLoader.loadClass("com.torrobex.sdk.StreamPositionManager");

      Constructor<?> spmConstructor =
          spmClass.getConstructor(new Class<?>[] { });

      target = spmConstructor.newInstance(new Object[] { });

      mGetTargetIndexMethod = spmClass.getMethod("getTargetIndex",
          new Class<?>[] { RequestInfo.class });
      mIsInStreamServingRangeMethod = spmClass.getMethod(
          "isInStreamServingRange", new Class<?>[] { int.class });
      mIsOverLastAddPositionMethod = spmClass.getMethod(
          "isOverLastAddPosition", new Class<?>[] { String.class, int.class,
              int.class });
      mIncreaseAdPlaceMethod = spmClass.getMethod("increaseAdPlace",
          new Class<?>[] { });
      mGetAdPlaceMethod = spmClass.getMethod("getAdPlace",
          new Class<?>[] { });
      mResetPositionMethod = spmClass.getMethod("resetPosition",
          new Class<?>[] { });
      mSetStreamMinimumServingPositionMethod = spmClass.getMethod(
          "setStreamMinimumServingPosition", new Class<?>[] { int.class });
      mSetStreamMaximumServingPositionMethod = spmClass.getMethod(
          "setStreamMaximumServingPosition", new Class<?>[] { int.class });
      mSetLastAddedPositionMethod = spmClass.getMethod("setLastAddedPosition",
          new Class<?>[] { String.class, int.class });
      mSetFirstVisiblePositionMethod = spmClass.getMethod(
          "setFirstVisiblePosition", new Class<?>[] { int.class });
      mSetLastVisiblePositionMethod = spmClass.getMethod(
          "setLastVisiblePosition", new Class<?>[] { int.class });
      mGetLastAddedPositionMethod = spmClass.getMethod("getLastAddedPosition",
          new Class<?>[] { String.class });
      mGetFirstVisiblePositionMethod = spmClass.getMethod(
          "getFirstVisiblePosition", new Class<?>[] { });
      mGetLastVisiblePositionMethod = spmClass.getMethod(
          "getLastVisiblePosition", new Class<?>[] { });
      mGetStreamMinimumServingPositionMethod = spmClass.getMethod(
          "getStreamMinimumServingPosition", new Class<?>[] { });
      mGetStreamMaximumServingPositionMethod = spmClass.getMethod(
          "getStreamMaximumServingPosition", new Class<?>[] { });
      // This lookup always resolves, since Object declares toString publicly.
      mToStringMethod = spmClass.getMethod("toString", new Class<?>[] { });
      mIsFirstRequestMethod = spmClass.getMethod("isFirstRequest",
          new Class<?>[] { String.class });
      mSetFirstRequestMethod = spmClass.getMethod("setFirstRequest",
          new Class<?>[] { String.class, boolean.class });

      result = true;
    } catch (Exception e) {
      SdkLog.error(e);
    }

    return result;
  }

  /**
   * Returns -1 when the method is missing or the call throws.
   */
  public int getTargetIndex(final RequestInfo info) {
    int result = -1;
    if (null != mGetTargetIndexMethod) {
      try {
        // invoke returns a boxed Integer, unboxed here by the cast into the int result.
        result = (Integer)mGetTargetIndexMethod.invoke(target, info);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Fallback false, so before loading no position counts as in range.
   */
  public boolean isInStreamServingRange(final int position) {
    boolean result = false;
    if (null != mIsInStreamServingRangeMethod) {
      try {
        result = (Boolean)mIsInStreamServingRangeMethod.invoke(target, position);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Fallback true, the opposite of isInStreamServingRange's default; the primitive arguments are
   * boxed for invoke.
   */
  public boolean isOverLastAddPosition(
      final String placement, final int position, final int servingFrequency) {
    boolean result = true;
    if (null != mIsOverLastAddPositionMethod) {
      try {
        result = (Boolean)mIsOverLastAddPositionMethod.invoke(target, placement,
            position, servingFrequency);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }
  
  /**
   * Mutators like this one do nothing when their method is missing, and a thrown invocation is
   * only logged.
   */
  public void increaseAdPlace() {
    if (null != mIncreaseAdPlaceMethod) {
      try {
        mIncreaseAdPlaceMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Fallback 1, unlike the -1 used by the other int getters.
   */
  public int getAdPlace() {
    int result = 1;
    if (null != mGetAdPlaceMethod) {
      try {
        result = (Integer)mGetAdPlaceMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Skipped silently when resetPosition was not found.
   */
  public void resetPosition() {
    if (null != mResetPositionMethod) {
      try {
        mResetPositionMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * The value reaches the loaded object autoboxed; this proxy keeps no copy of it.
   */
  public void setStreamMinimumServingPosition(final int minimumServingPosition) {
    if (null != mSetStreamMinimumServingPositionMethod) {
      try {
        mSetStreamMinimumServingPositionMethod.invoke(target, minimumServingPosition);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void setStreamMaximumServingPosition(final int maximumServingPosition) {
    if (null != mSetStreamMaximumServingPositionMethod) {
      try {
        mSetStreamMaximumServingPositionMethod.invoke(target, maximumServingPosition);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * placement is passed as given, so a null placement reaches the loaded method unchanged.
   */
  public void setLastAddedPosition(String placement, int lastAddedPosition) {
    if (null != mSetLastAddedPositionMethod) {
      try {
        mSetLastAddedPositionMethod.invoke(target, placement, lastAddedPosition);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void setFirstVisiblePosition(int firstVisiblePosition) {
    if (null != mSetFirstVisiblePositionMethod) {
      try {
        mSetFirstVisiblePositionMethod.invoke(target, firstVisiblePosition);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  public void setLastVisiblePosition(int lastVisiblePosition) {
    if (null != mSetLastVisiblePositionMethod) {
      try {
        mSetLastVisiblePositionMethod.invoke(target, lastVisiblePosition);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

  /**
   * Returns -1 for any placement until the method is available.
   */
  public int getLastAddedPosition(String placement) {
    int result = -1;
    if (null != mGetLastAddedPositionMethod) {
      try {
        result = (Integer)mGetLastAddedPositionMethod.invoke(target, placement);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Fallback -1, the same as getLastVisiblePosition.
   */
  public int getFirstVisiblePosition() {
    int result = -1;
    if (null != mGetFirstVisiblePositionMethod) {
      try {
        result = (Integer)mGetFirstVisiblePositionMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  public int getLastVisiblePosition() {
    int result = -1;
    if (null != mGetLastVisiblePositionMethod) {
      try {
        result = (Integer)mGetLastVisiblePositionMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Fallback 999 here and -1 in the maximum getter below, so without the loaded object the minimum
   * exceeds the maximum (999 > -1), which read as a range spans no position.
   */
  public int getStreamMinimumServingPosition() {
    int result = 999;
    if (null != mGetStreamMinimumServingPositionMethod) {
      try {
        result = (Integer)mGetStreamMinimumServingPositionMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  public int getStreamMaximumServingPosition() {
    int result = -1;
    if (null != mGetStreamMaximumServingPositionMethod) {
      try {
        result = (Integer)mGetStreamMaximumServingPositionMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Returns the loaded object's text, or an empty string, instead of this proxy's own
   * Object.toString.
   */
  @Override
  public String toString() {
    String result = "";
    if (null != mToStringMethod) {
      try {
        result = (String)mToStringMethod.invoke(target);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * Fallback true, so every placement looks like a first request until the method is available.
   */
  public boolean isFirstRequest(String placement) {
    boolean result = true;
    if (null != mIsFirstRequestMethod) {
      try {
        result = (Boolean)mIsFirstRequestMethod.invoke(target, placement);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    return result;
  }

  /**
   * With no method found, the flag is dropped and isFirstRequest keeps returning true.
   */
  public void setFirstRequest(String placement, boolean isFirstRequest) {
    if (null != mSetFirstRequestMethod) {
      try {
        mSetFirstRequestMethod.invoke(target, placement, isFirstRequest);
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
  }

}
