/*
 * Reports whether the package named in isDoWear is installed, asking the package manager once and
 * caching the answer in a static field for the life of the process.
 */
package com.evrivio.panda.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class WearUtils {

    private static Boolean wear = null;

    public static boolean isWear(Context context) {
        if(wear == null)
            wear = isDoWear(context);

        return wear;
    }

    /**
     * NameNotFoundException means the package is not installed; the flag only shapes the returned
     * PackageInfo, which is discarded.
     */
    private static boolean isDoWear(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
