/*
 * Hooks that log at debug level under TAG; onResume and onBackPressed also add the activity's
 * simple name. PagesTest reads these lines to check that each page calls them in order: onStart,
 * onResume, prePause, onPause, onStop, onDestroy.
 */
package com.jalmerel.malayalam;

import android.app.Activity;
import android.util.Log;

/**
 * The pages' lifecycle hooks. Each writes its step to the log and does nothing more.
 */
public final class WebViewLifecycle {

	static final String TAG = "WebViewLifecycle";

	private WebViewLifecycle() {
	}

	public static void onCreate() {
		Log.d(TAG, "onCreate");
	}

	public static void onStart() {
		Log.d(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
	}

	public static void prePause() {
		Log.d(TAG, "prePause");
	}

	public static void onPause() {
		Log.d(TAG, "onPause");
	}

	public static void onStop() {
		Log.d(TAG, "onStop");
	}

	public static void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	public static void onBackPressed(Activity activity) {
		Log.d(TAG, "onBackPressed " + activity.getClass().getSimpleName());
	}
}
