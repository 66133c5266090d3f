/*
 * Two static checks with no shared state: isExpired compares an epoch-millisecond expiry with the
 * clock, and isRooted probes a fixed list of su paths before falling back to the build tags.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public final class SecurityChecks {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};

    private SecurityChecks() {
    }

    /** An expiry of 0 means none; otherwise the config has expired once now is past it. */
    public static boolean isExpired(long expiry) {
        // Example: an expiry of 1000 is long past, so this returns true, while Long.MAX_VALUE
        // never passes.
        return expiry != 0 && System.currentTimeMillis() > expiry;
    }

    public static boolean isRooted(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        // Only reached when no path exists; a null TAGS counts as not rooted.
        return android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys");
    }
}
