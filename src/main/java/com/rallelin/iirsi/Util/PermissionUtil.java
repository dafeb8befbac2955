package com.rallelin.iirsi.Util;

import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * False for an empty array, which is what a cancelled permission request delivers.
     */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
