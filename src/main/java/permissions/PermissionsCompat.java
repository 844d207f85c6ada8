/*
 * Routes permission requests either to the platform Fragment API or to a fallback that only checks
 * permissions already granted. The static block picks the implementation once. The custom one is
 * used when PlatformSupport reports runtime permissions, and the API 23 one at level 23 or above.
 * Other levels get fallbacks that behave like the base. The fallback reports results by casting
 * the fragment to OnRequestPermissionsResultCallback, so the fragment must implement it.
 */
package permissions;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import compat.PlatformSupport;

@TargetApi(13)
public class PermissionsCompat {
	interface PermissionsImpl {
		public void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode);
	}

	static class PermissionsImplBase implements PermissionsImpl {

		@Override
		public void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
			// Check the permissions on the main thread and report them to the fragment
			new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							// The result array matches the request array index for index, so an
							// empty request still yields a callback with an empty array.
							final int[] grantResults = new int[permissions.length];

							final Context context = fragment.getActivity();

							if (context != null) {
								final PackageManager packageManager = context.getPackageManager();
								final String packageName = context.getPackageName();

								int permissionCheck;
								final int length = permissions.length;
								for (int i = 0; i < length; i++) {
									// Each entry holds the package manager's granted or denied
									// value for that permission; no dialog is shown.
									permissionCheck = packageManager.checkPermission(permissions[i], packageName);
									grantResults[i] = permissionCheck;
								}

							} else {
								// The fragment is no longer attached, so all
								// permissions are reported as denied.
								Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
							}

							((OnRequestPermissionsResultCallback) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
						}
					});
		}

	}

	/**
	 * Api14 and Api15 add nothing and behave exactly like the base fallback.
	 */
	static class PermissionsImplApi14 extends PermissionsImplBase {}

	static class PermissionsImplApi15 extends PermissionsImplApi14 {}	

	static class PermissionsImplApi23 extends PermissionsImplApi15 {
		@Override
		public void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
			PermissionsApi23.requestPermissions(fragment, permissions, requestCode);
		}
	}

	/**
	 * The custom choice inherits the API 23 path, which calls the platform request directly.
	 */
	static class PermissionsImplCustom extends PermissionsImplApi23 {}

	static PermissionsImpl impl;

	static {
		if (PlatformSupport.hasRuntimePermissions()) {
			impl = new PermissionsImplCustom();
		}

		else if (android.os.Build.VERSION.SDK_INT >= 23) {
			impl = new PermissionsImplApi23();
		} else if (android.os.Build.VERSION.SDK_INT >= 15) {
			impl = new PermissionsImplApi15();
		} else if (android.os.Build.VERSION.SDK_INT >= 14) {
			impl = new PermissionsImplApi14();
		} else {
			impl = new PermissionsImplBase();
		}
	}

	public interface OnRequestPermissionsResultCallback {

		public void onRequestPermissionsResult(final int requestCode,
				final String[] permissions, final int[] grantResults);
	}

	public static void requestPermissions(final Fragment fragment,
			final String[] permissions, final int requestCode) {
		impl.requestPermissions(fragment, permissions, requestCode);
	}
}
