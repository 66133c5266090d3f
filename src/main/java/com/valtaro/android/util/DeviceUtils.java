/*
 * Static helpers around the package manager and the device's build properties.
 */
package com.valtaro.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** This app's package info, or null when the system has none. */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic info only. AboutActivity reads versionName from it and
            // handles the null case.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A stable id of this device, made from its build properties. */
    public static String getHwid() {
        String props = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        // nameUUIDFromBytes gives an MD5-based type 3 UUID, so the same build values always
        // produce the same uppercase id. Any change in a field, such as the fingerprint after a
        // system update, changes the id.
        return UUID.nameUUIDFromBytes(props.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
