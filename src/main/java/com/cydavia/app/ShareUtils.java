/*
 * Stores and reads string values by key in the private shared preferences file "Ezoutboard".
 * putString uses apply, so later reads in the process see the value at once while the disk write
 * finishes in the background.
 */
package com.cydavia.app;

import android.content.Context;

/**
 * String settings kept in the app's shared preferences file.
 */
public class ShareUtils {
    private static final String FILE = "Ezoutboard";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
