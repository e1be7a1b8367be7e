/*
 * Static logging helper over android.util.Log that prefixes each message with the source file,
 * method and line of the code that called it. The level methods return at once unless showLog is
 * on, then set the shared level and stack depth and pass the message to log. log joins its
 * arguments, reads the caller frame from a new Throwable's stack trace and writes to the matching
 * Log method under TAG. logShow does the same without the showLog check. Every field is static and
 * shared by all callers, and a level set beforehand applies only to the next message.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Off by default; while false, log and the v/d/i/e/w/wtf methods write nothing, though logShow
     * still does.
     */
    private static boolean showLog = false;
    /**
     * Index into the stack trace taken inside log or logShow: 1 is the direct caller of that
     * method, and 2 skips one wrapper such as d or logShowLogLevel.
     */
    private static int mElements = 1;
    private static String TAG = "LogUtils_Pelrofen";
    /**
     * Filled from StackTraceElement.getFileName, so it holds a source file name such as Foo.java;
     * these three fields keep the last values read until the next successful read.
     */
    private static String className;// 类名
    private static String methodName;// 方法名
    private static int lineNumber;// 行数
    /**
     * Level used by the next log or logShow call; both reset it to d afterwards.
     */
    private static LogLevel loglevel = LogLevel.d;

    private LogUtils() {
        /* cannot be instantiated */
    }


    public static void setTAG(String tg) {
        TAG = tg;
    }

    /**
     * The Enum LogLevel.
     */
    public enum LogLevel {

        /**
         * VERBOSE.
         */
        v,
        /**
         * Send a Log.d message.
         */
        d,

        /**
         * The Log.i message.
         */
        i,

        /**
         * Log.e message.
         */
        e,

        /**
         * The Log.w message.
         */
        w,

        /**
         * WTF.
         */
        wtf,
    }

    public static String getTAG() {
        return TAG;
    }

    public static LogLevel getLoglevel() {
        return loglevel;
    }

    public static void setLoglevel(LogLevel ll) {
        loglevel = ll;
    }

    public static boolean isShowLog() {
        return showLog;
    }

    public static void setShowLog(boolean show) {
        showLog = show;
    }


    public static boolean isDebuggable() {
        return LogUtils.isShowLog();
    }

    private static String createLog(String log) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(className);
        buffer.append(":");
        buffer.append(methodName);
        buffer.append(":");
        buffer.append(lineNumber);
        buffer.append("]");
        buffer.append(log);
        return buffer.toString();
    }

    /**
     * Copies the frame at mElements into the shared fields; if the trace is too short, the
     * exception is written with Log.e and the fields keep their old values.
     */
    private static void getMethodNames(StackTraceElement[] sElements) {
        try {
            className = sElements[mElements].getFileName();
            methodName = sElements[mElements].getMethodName();
            lineNumber = sElements[mElements].getLineNumber();
        } catch (Exception e) {
            Log.e(LogUtils.getTAG(), createLog(e.toString()));
        }
    }

    /**
     * Send a Log.v message.
     */
    public static void v(String msg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }
        LogUtils.setLoglevel(LogLevel.v);
        // Depth 2 skips both log and this method, so the recorded frame is the code that called v;
        // d, i, e, w and wtf do the same.
        mElements = 2;
        log(msg);
    }

    /**
     * Send a Log.d message.
     */
    public static void d(String msg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }
        LogUtils.setLoglevel(LogLevel.d);
        mElements = 2;
        log(msg);
    }

    /**
     * Send a Log.i message.
     */
    public static void i(String msg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }
        LogUtils.setLoglevel(LogLevel.i);
        mElements = 2;
        log(msg);
    }

    /**
     * Send a Log.e message.
     */
    public static void e(String msg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }
        LogUtils.setLoglevel(LogLevel.e);
        mElements = 2;
        log(msg);
    }

    /**
     * Send a Log.w message.
     */
    public static void w(String msg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }
        LogUtils.setLoglevel(LogLevel.w);
        mElements = 2;
        log(msg);
    }

    /**
     * Send a Log.wtf message:What a Terrible Failure.
     */
    public static void wtf(String msg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }
        LogUtils.setLoglevel(LogLevel.wtf);
        mElements = 2;
        log(msg);
    }

    /**
     * When called directly, depth 1 points at its own caller and the level is whatever was last
     * set, which is d unless setLoglevel was called just before.
     */
    public static void log(final Object... arg) {
        if (!LogUtils.isDebuggable()) {
            return;
        }

        // Each argument is preceded by a space and a null entry adds only the space, so ("a",
        // null, 3) yields " a  3"; a null array gives an empty message.
        StringBuffer sb = new StringBuffer();
        if (arg != null) {
            for (int i = 0; i < arg.length; i++) {
                sb.append(" ");
                Object[] arr = arg.clone();
                if (arr[i] != null) {
                    sb.append(arr[i].toString());
                }
            }
        }

        // The trace starts at this method, which is why mElements counts wrappers from index 1.
        final StackTraceElement sElements[] = new Throwable().getStackTrace();
        getMethodNames(sElements);
        // If the level is null, none of these branches matches and nothing is written.
        if (LogUtils.getLoglevel() == LogLevel.v) {
            Log.v(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.d) {
            Log.d(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.i) {
            Log.i(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.e) {
            Log.e(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.w) {
            Log.w(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.wtf) {
            Log.wtf(LogUtils.getTAG(), createLog(sb.toString()));
        }
        // Reset so the next direct call reports its own caller at level d.
        mElements = 1;
        LogUtils.setLoglevel(LogLevel.d);
    }

    /**
     * 测试时打印数据
     */
    public static void logShow(final Object... arg) {


        // Same joining and dispatch as log, but without the showLog check, so it writes even when
        // logging is off.
        StringBuffer sb = new StringBuffer();
        if (arg != null) {
            for (int i = 0; i < arg.length; i++) {
                sb.append(" ");
                Object[] arr = arg.clone();
                if (arr[i] != null) {
                    sb.append(arr[i].toString());
                }
            }
        }

        final StackTraceElement sElements[] = new Throwable().getStackTrace();
        getMethodNames(sElements);
        if (LogUtils.getLoglevel() == LogLevel.v) {
            Log.v(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.d) {
            Log.d(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.i) {
            Log.i(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.e) {
            Log.e(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.w) {
            Log.w(LogUtils.getTAG(), createLog(sb.toString()));
        } else if (LogUtils.getLoglevel() == LogLevel.wtf) {
            Log.wtf(LogUtils.getTAG(), createLog(sb.toString()));
        } else {
            // Reached only for a null level, which log would skip without writing.
            Log.d(LogUtils.getTAG(), createLog(sb.toString()));
        }
        mElements = 1;
        LogUtils.setLoglevel(LogLevel.d);
    }

    public static void logShowLogLevel(LogLevel loglevel, final Object... arg) {
        // Depth 2 skips logShow and this method to reach the caller; the level applies to this one
        // message.
        mElements = 2;
        LogUtils.setLoglevel(loglevel);
        logShow(arg);
    }

}
