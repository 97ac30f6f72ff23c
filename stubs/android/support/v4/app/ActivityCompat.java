/*
 * Stand-in for the support library's ActivityCompat: the members the game calls (the permission
 * rationale and request, finishAffinity), done through the plain Android API.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	/**
	 * Unlike the support library, this has no API-level check.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static void finishAffinity(Activity activity) {
		activity.finishAffinity();
	}
}
