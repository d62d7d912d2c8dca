/*
 * Robolectric checks of what every page does once started: which asset it loads, how the page
 * extra and a saved state change that, and how back, the About item and the lifecycle hooks
 * behave. One test checks that a named drawable becomes the action bar's background. Most tests
 * loop over all pages and name the page in each assertion message.
 */
package com.jalmerel.malayalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PagesTest extends PageTestBase {

	@Test
	public void launcherLoadsItsPageWithRefreshAndAbout() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// Html20478 is built from the launcher intent itself; the next line checks that the intent
		// really names that class.
		Activity activity = Robolectric.buildActivity(Html20478.class, launch).setup().get();

		assertEquals(Html20478.class.getName(), launch.getComponent().getClassName());
		assertEquals("file:///android_asset/Html20478/index.html", loadedUrl(activity));
		assertEquals("Refresh", barItem(activity, R.id.refresh).getTitle());
		assertEquals("About", barItem(activity, R.id.about).getTitle());
	}

	@Test
	public void everyPageStartsAndLoadsItsOwnPage() throws Exception {
		List<Class<? extends Activity>> pages = pages();
		// The count of activities the manifest declares, so adding or removing a page means
		// changing it.
		assertEquals(44, pages.size());
		for (Class<? extends Activity> page : pages) {
			String name = page.getSimpleName();
			assertEquals(name, "file:///android_asset/" + name + "/index.html", loadedUrl(start(page)));
			// open throws IOException when the asset is missing, so this proves that each page's
			// index.html ships with the app.
			InputStream asset = context().getAssets().open(name + "/index.html");
			asset.close();
		}
	}

	@Test
	public void pageExtraOpensThatAssetAndAnEmptyOneFallsBack() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			String name = page.getSimpleName();
			assertEquals("file:///android_asset/" + name + "/x.html",
					loadedUrl(start(page, "/x.html", null).get()));
			assertEquals("file:///android_asset/" + name + "/index.html",
					loadedUrl(start(page, "", null).get()));
		}
	}

	@Test
	public void recreatedPageRestoresHistoryAndViewStateEvenWhenStartedWithAnExtra() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			ActivityController<? extends Activity> first = start(page, "/y.html", null);
			// The recreated page must load x.html rather than the y.html its extra names, which
			// shows that it restored its history from the bundle.
			shadowOf(webView(first.get())).pushEntryToHistory("file:///android_asset/x.html");
			Bundle saved = new Bundle();
			first.saveInstanceState(saved);

			String name = page.getSimpleName();
			assertNotNull(name, saved.getBundle("android:viewHierarchyState"));
			assertEquals(name, "file:///android_asset/x.html", loadedUrl(start(page, null, saved).get()));
			// A recreated page gets its first intent again, extra and all.
			assertEquals(name, "file:///android_asset/x.html", loadedUrl(start(page, "/y.html", saved).get()));
		}
	}

	@Test
	public void backWalksHistoryFirstThenLeavesThePage() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			ShadowLog.clear();
			Activity activity = start(page);
			shadowOf(webView(activity)).pushEntryToHistory("file:///android_asset/a.html");
			shadowOf(webView(activity)).pushEntryToHistory("file:///android_asset/b.html");
			// With history, the first back must call goBack once and keep the page open. Once
			// canGoBack is false, the next back finishes the activity and the onBackPressed hook
			// logs the page name.
			pressBack(activity);
			assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
			assertFalse(page.getSimpleName(), activity.isFinishing());

			shadowOf(webView(activity)).setCanGoBack(false);
			pressBack(activity);
			assertTrue(page.getSimpleName(), activity.isFinishing());
			assertEquals("onBackPressed " + page.getSimpleName(), lastLog(WebViewLifecycle.TAG));
		}
	}

	private void pressBack(Activity activity) {
		// Both the down and the up event are sent, so the activity sees a whole back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void aboutShowsTheAboutDialogAndOtherItemsAreNotHandled() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			Activity activity = start(page);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(page.getSimpleName(), dialog.isShowing());
			assertEquals("Malayalam", shadowOf(dialog).getTitle());
			assertEquals("Version 1.0", shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());

			// No page handles contentLayout as an options item, so the click must report false.
			assertFalse(page.getSimpleName(), shadowOf(activity).clickMenuItem(R.id.contentLayout));
		}
	}

	@Test
	public void lifecycleHooksLogEachStep() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			ShadowLog.clear();
			String name = page.getSimpleName();
			// pause, stop and destroy carry the activity from resume to its end, so every hook
			// after onCreate logs once.
			start(page, null, null).pause().stop().destroy();
			List<String> steps = new ArrayList<>();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WebViewLifecycle.TAG)) {
				steps.add(item.msg);
			}
			// Html20481 and Html20491 have no onCreate hook.
			steps.remove("onCreate");
			assertEquals(name, Arrays.asList("onStart", "onResume " + name, "prePause", "onPause", "onStop", "onDestroy"), steps);
			assertEquals("started " + name, lastLog(AppInitializer.TAG));
		}
	}

	@Test
	public void actionBarStyleNoneKeepsTheThemesBackgroundAndADrawableNameSetsIt() throws Exception {
		SherlockActivity activity = (SherlockActivity) start(Html20526.class);
		// The system id action_bar_container finds the bar's container, whose private mBackground
		// is read by reflection; the theme has already set it.
		View container = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		Field background = container.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		assertNotNull(background.get(container));
		assertNull(new ActionBarStyler().getStyle(activity, "none"));

		// The app's resources carry a drawable of this name, so getStyle returns it and applyStyle
		// must put that same object on the container.
		Drawable style = new ActionBarStyler().getStyle(activity, "abs__ab_solid_light_holo");
		ActionBarHelper.applyStyle(activity.getSupportActionBar(), style);
		assertSame(style, background.get(container));
	}
}
