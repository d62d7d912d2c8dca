/*
 * Builds the About alert that pages show as dialog 0, and reads the version name from the package
 * manager each time it is called.
 */
package com.jalmerel.malayalam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the pages' dialog 0, the About dialog.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	/**
	 * Titled with the app's name; the message gives the versionName from the package manager.
	 */
	public static Dialog createDialog(Activity activity) {
		String version = "";
		try {
			version = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If the package lookup fails, version stays empty and the message reads just "Version ".
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage("Version " + version)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
