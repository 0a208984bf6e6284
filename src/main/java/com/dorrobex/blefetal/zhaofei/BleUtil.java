/*
 * Checks the app makes before using Bluetooth: whether the runtime permissions that this Android
 * version needs are granted, and whether the phone has BLE at all.
 */
package com.dorrobex.blefetal.zhaofei;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class BleUtil {

    /**
     * Scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12 on, and
     * the fine location permission before it.
     */
    public static boolean isBlePermission(Context context) {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            // Checks the permission for this app's own process. The first one missing ends the
            // check with false.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
