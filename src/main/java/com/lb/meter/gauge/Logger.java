package com.lb.meter.gauge;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    /**
     * Logging is off, so every method here does nothing until this is set to true.
     */
    private static boolean enabled = false;

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private static Date date = new Date();
    private static String tag = "LBMeter";

    // the given tag is ignored; all messages are logged under the fixed tag
    public static void debug(String tag, String msg) {
        if (enabled) Log.d(Logger.tag, msg);
    }

    public static void info(String tag, String msg) {
        // Info messages are logged as errors under the same fixed tag.
        logError(tag, msg);
    }

    public static void logError(String tag, String msg) {
        if (enabled) Log.e(Logger.tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(Logger.tag, msg);
    }
}
