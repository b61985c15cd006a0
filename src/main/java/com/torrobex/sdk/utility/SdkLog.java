/*
 * Static logging to Android's Log under a shared tag, with every call skipped unless
 * SdkEnvironment.debug is set; the tag holds a placeholder until setTag is called.
 */
package com.torrobex.sdk.utility;

import android.util.Log;

import com.torrobex.sdk.config.SdkEnvironment;

public class SdkLog {

  private static String tag = "<tag unset>";

  public static void setTag(String tag) {
    SdkLog.tag = tag;
  }

  public static void debug(String fmt, Object... args) {
    if (!SdkEnvironment.debug) {
      return;
    }

    Log.d(tag, String.format(fmt, args));
  }

  public static void warn(String fmt, Object... args) {
    if (!SdkEnvironment.debug) {
      return;
    }

    Log.w(tag, String.format(fmt, args));
  }

  public static void error(Throwable t) {
    if (!SdkEnvironment.debug) {
      return;
    }

    Log.e(tag, t.toString(), t);
  }
}
