/*
 * Reads this app's version name from the package manager and returns an empty string when the
 * lookup fails.
 */
package Class.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /** 本应用的版本名，取不到时为空串 */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
