/*
 * Static helpers the pages call for their action bar: reading the theme id the manifest gives the
 * app, putting a background on the bar, and answering the About item by asking the activity for
 * dialog 0, which DialogFactory builds. The class holds no state, so the calls may come in any
 * order.
 */
package com.jalmerel.malayalam;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar steps that every page shares: its theme, its background and the default menu.
 */
public final class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * The theme resource id that the manifest gives the app.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * A null background leaves the theme's own.
	 */
	public static void applyStyle(ActionBar actionBar, Drawable background) {
		if (background != null) {
			actionBar.setBackgroundDrawable(background);
		}
	}

	/**
	 * Handles the items of default_options_menu: About shows dialog 0. Any other item is left to
	 * the caller.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
