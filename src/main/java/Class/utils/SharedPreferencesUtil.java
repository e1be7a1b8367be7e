/*
 * Keeps string values in one private preferences file, so a value written by putString is returned
 * by getString in later launches.
 */
package Class.utils;

import android.content.Context;

/**
 * 应用私有的键值存储
 */
public class SharedPreferencesUtil {
    private static final String NAME = "hjtSharePreferences";

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
