/*
 * Runs one page under Robolectric and prints the activity class, the URL its WebView loaded and
 * its menu titles in order. System properties choose the intent, so one test covers both the
 * launcher case and any single page.
 */
package com.jalmerel.malayalam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ActionMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Android is the app's host; here Robolectric stands in for it. With no page named it
 * starts the launcher activity as a tap on the app's icon does; -Dpage=HtmlNNNNN and
 * -Dextra=/x.html start that page as an explicit intent with the page extra does. It prints the
 * activity, the URL its WebView loaded and the words of its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String page = System.getProperty("page", "");
		// An empty page property selects the launcher intent. Otherwise the package is put before
		// the name, so -Dpage=Html20526 starts com.jalmerel.malayalam.Html20526.
		Intent intent = page.isEmpty()
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, "com.jalmerel.malayalam." + page);
		String extra = System.getProperty("extra");
		if (extra != null) {
			// This key is the same as PageTestBase.PAGE_EXTRA; without -Dextra the page loads its
			// index.html.
			intent.putExtra("com.jalmerel.malayalam.NAVIGATION_PAGE", extra);
		}
		// The class comes from the intent's component, so either branch gives buildActivity a
		// concrete activity type.
		Class<? extends Activity> type =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();

		System.out.println("activity: " + type.getSimpleName());
		WebView webView = activity.findViewById(R.id.webView1);
		System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());
		// Climbs from the refresh item's view to the ActionMenuView whose menu holds the items
		// shown on the bar.
		ViewParent bar = activity.getWindow().getDecorView().findViewById(R.id.refresh).getParent();
		while (!(bar instanceof ActionMenuView)) {
			bar = bar.getParent();
		}
		Menu menu = ((ActionMenuView) bar).getMenu();
		StringBuilder words = new StringBuilder("menu:");
		for (int i = 0; i < menu.size(); i++) {
			words.append(' ').append(menu.getItem(i).getTitle());
		}
		System.out.println(words);
	}
}
