package compat;

import android.os.Build;

public final class PlatformSupport {

    private PlatformSupport() {
    }

    /**
     * True where permissions are granted at run time: from API 23, and on its preview (MNC).
     */
    public static boolean hasRuntimePermissions() {
        return Build.VERSION.SDK_INT >= 23 || "MNC".equals(Build.VERSION.CODENAME);
    }
}
