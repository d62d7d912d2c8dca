/*
 * Base for the Robolectric tests. It finds the pages by reading the activities the manifest
 * declares, starts one through an ActivityController, and reaches its WebView, the URL the shadow
 * WebView last loaded and the action bar's items. Each start builds a new activity, so tests that
 * loop over pages() share no state between pages.
 */
package com.jalmerel.malayalam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ActionMenuView;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts pages the way Android does: the activities the manifest names, by an explicit intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {

	/**
	 * Extra key the pages read for a path under their asset folder; Start uses the same string.
	 */
	static final String PAGE_EXTRA = "com.jalmerel.malayalam.NAVIGATION_PAGE";

	Context context() {
		return RuntimeEnvironment.getApplication();
	}

	List<Class<? extends Activity>> pages() throws Exception {
		List<Class<? extends Activity>> pages = new ArrayList<>();
		for (ActivityInfo info : context().getPackageManager()
				.getPackageInfo(context().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			// Each manifest name must be a fully qualified class; asSubclass fails at once on any
			// that is not an Activity.
			pages.add(Class.forName(info.name).asSubclass(Activity.class));
		}
		return pages;
	}

	ActivityController<? extends Activity> start(Class<? extends Activity> page, String extra, Bundle saved) {
		Intent intent = new Intent(context(), page);
		if (extra != null) {
			intent.putExtra(PAGE_EXTRA, extra);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent);
		// setup() runs create, start, postCreate, resume and visible; setup(saved) also hands the
		// bundle to create and restoreInstanceState, as a recreated activity gets it.
		return saved == null ? controller.setup() : controller.setup(saved);
	}

	Activity start(Class<? extends Activity> page) {
		return start(page, null, null).get();
	}

	WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	String loadedUrl(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** The item as the action bar holds it. */
	MenuItem barItem(Activity activity, int id) {
		// Starts from the refresh item's view and climbs the parents to the ActionMenuView, then
		// looks the wanted id up in that menu.
		ViewParent bar = activity.getWindow().getDecorView().findViewById(R.id.refresh).getParent();
		while (!(bar instanceof ActionMenuView)) {
			bar = bar.getParent();
		}
		return ((ActionMenuView) bar).getMenu().findItem(id);
	}
}
