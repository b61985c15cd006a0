/*
 * Static logging facade over android.util.Log, with one tag and one minimum level held as static
 * state for all callers. Each public method logs only when SdkSettings.isDevelop is set and the
 * level allows it. Messages are prefixed with the calling class's simple name, method and line,
 * read from the current stack trace.
 */
package com.torrobex.sdk.util;

import android.util.Log;

import com.torrobex.sdk.config.SdkSettings;

public class Logger {

    /**
     * A message is logged when the current level's value is at or below the message's. Here level
     * starts at V, so every level passes that check.
     */
    public static enum LogLevel {
        V(1),
        D(2),
        I(3),
        W(4),
        E(5);

        private int value;
        LogLevel(int i) {
            value = i;
        }
        int getValue() {
            return value;
        }
    }

    private static String tag = "<tag unset>";
    private static LogLevel level = LogLevel.V;

    private static class CallerInfo {

        CallerInfo(StackTraceElement e) {
            className = stripPackage(e.getClassName());
            methodName = e.getMethodName();
            lineNumber = e.getLineNumber();
        }

        String className;
        String methodName;
        int lineNumber;
    }

    /**
     * Index 5 skips the stack-walking frames, getCallerInfo, formatMessage and the public log
     * method. It therefore names the real caller only while every log call reaches here through
     * exactly that chain.
     */
    private static CallerInfo getCallerInfo() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        StackTraceElement element;

        if (stackTraceElements.length >= 6) {
            element = stackTraceElements[5];
        } else {
            // A shorter stack falls back to its deepest frame.
            element = stackTraceElements[stackTraceElements.length - 1];
        }

        return new CallerInfo(element);
    }

    private static final String formatMessage(String format, Object... args) {
        // format is a String.format pattern, so a stray % in it throws before anything is logged.
        String s = String.format(format, args);
        CallerInfo callerInfo = getCallerInfo();
        return callerInfo.className + "." + callerInfo.methodName + "@" + callerInfo.lineNumber
                + ": " + s;
    }

    private static String stripPackage(String className) {
        // For example, "com.torrobex.sdk.util.HttpClient" becomes "HttpClient", and a nested class
        // keeps "Outer$Inner".
        int length = className.lastIndexOf(".");
        if (length == -1) {
            return className;
        } else {
            return className.substring(length + 1);
        }
    }

    public static void setTag(String value) {
        // Sets the tag for every later message from all callers; until then it is "<tag unset>".
        tag = value;
    }

    public static void verbose(String format, Object... args) {
        if (SdkSettings.isDevelop
                && level.getValue() <= LogLevel.V.getValue()) {
            String formattedMessage = formatMessage(format, args);
            Log.v(tag, formattedMessage);
        }
    }

    public static void debug(String format, Object... args) {
        if (SdkSettings.isDevelop
                && level.getValue() <= LogLevel.D.getValue()) {
            String formattedMessage = formatMessage(format, args);
            Log.d(tag, formattedMessage);
        }
    }

    public static void info(String format, Object... args) {
        if (SdkSettings.isDevelop && level.getValue() <= LogLevel.I.getValue()) {
            String formattedMessage = formatMessage(format, args);
            Log.i(tag, formattedMessage);
        }
    }

    public static void warn(String format, Object... args) {
        if (SdkSettings.isDevelop && level.getValue() <= LogLevel.W.getValue()) {
            String formattedMessage = formatMessage(format, args);
            Log.w(tag, formattedMessage);
        }
    }

    public static void error(Throwable e) {
        if (SdkSettings.isDevelop
                && level.getValue() <= LogLevel.E.getValue()) {
            // The message is e.toString(), and passing e to Log.e adds its stack trace.
            String formattedMessage = formatMessage("%s", e.toString());
            Log.e(tag, formattedMessage, e);
        }
    }

}
