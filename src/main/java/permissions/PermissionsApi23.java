package permissions;

import android.annotation.TargetApi;
import android.app.Fragment;

/**
 * Version of PermissionsCompat that calls through to public APIs on v23 of the
 * Android SDK.
 */

@TargetApi(23)
class PermissionsApi23 {
	/**
	 * Only reached on API 23 or with runtime permission support. The platform delivers the result
	 * to the fragment's onRequestPermissionsResult.
	 */
	public static void requestPermissions(final Fragment fragment,
			final String[] permissions, final int requestCode) {
		fragment.requestPermissions(permissions, requestCode);
	}
}
