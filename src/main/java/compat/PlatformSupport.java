package compat;

import android.os.Build;

public final class PlatformSupport {

	private PlatformSupport() {
	}

	/**
	 * True where permissions are granted at run time: from API 23.
	 */
	public static boolean hasRuntimePermissions() {
		return Build.VERSION.SDK_INT >= 23;
	}
}
