/*
 * Turns a drawable's name into the drawable by a resource lookup in the app's own package, for a
 * page to pass on to ActionBarHelper.applyStyle.
 */
package com.jalmerel.malayalam;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks up the drawable that a page gives its action bar as background.
 */
public class ActionBarStyler {

	/**
	 * The app's drawable resource of that name, or null where there is none (as for "none").
	 */
	public Drawable getStyle(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier answers 0 for any name with no such drawable.
		if (id == 0) {
			return null;
		}
		return context.getResources().getDrawable(id);
	}
}
