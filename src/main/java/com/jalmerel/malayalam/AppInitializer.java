/*
 * Logs at info level under TAG which page finished creating; PagesTest reads the newest such line
 * to check that each page called init.
 */
package com.jalmerel.malayalam;

import android.app.Activity;
import android.util.Log;

/**
 * Runs once a page's onCreate is done.
 */
public final class AppInitializer {

	static final String TAG = "AppInitializer";

	private AppInitializer() {
	}

	/**
	 * Writes to the log that the page started, naming its activity.
	 */
	public static void init(Activity activity) {
		Log.i(TAG, "started " + activity.getClass().getSimpleName());
	}
}
