/*
 * Reports whether every listed permission is granted; below Android M it returns true without
 * checking, and an empty array also yields true.
 */
package com.evlavan.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class CJPermissionChecker {
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
