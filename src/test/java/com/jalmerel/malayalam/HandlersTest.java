/*
 * Robolectric tests that start every page the manifest lists and drive the handlers each page
 * installed on its WebView, reaching them through the shadow WebView. Each test loops over pages()
 * and starts a fresh activity per page. It then calls the client, chrome client or download
 * listener as the WebView would, and checks the effect on the action bar, the dialogs, the decor
 * view or the started intents. Failure messages name the page by its simple name.
 */
package com.jalmerel.malayalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each page's own WebViewClient, WebChromeClient and DownloadListener, on all 44 pages. */
public class HandlersTest extends PageTestBase {

	@Test
	public void refreshReloadsAndTheSpinnerShowsFromPageStartToPageFinish() throws Exception {
		// Clicking refresh must reload exactly once on a fresh activity. The same WebViewClient
		// then switches the refresh item's action view: a ProgressBar while a page loads, none
		// once it finishes.
		for (Class<? extends Activity> page : pages()) {
			Activity activity = start(page);
			WebView webView = webView(activity);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			assertEquals(page.getSimpleName(), 1, shadowOf(webView).getReloadInvocations());

			shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/x.html", null);
			assertTrue(page.getSimpleName(), barItem(activity, R.id.refresh).getActionView() instanceof ProgressBar);
			shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/x.html");
			assertNull(page.getSimpleName(), barItem(activity, R.id.refresh).getActionView());
		}
	}

	@Test
	public void locationPromptAnswersOnceOkGrantsCancelAndDismissalRefuse() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			Activity activity = start(page);
			WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
			List<String> answers = new ArrayList<>();
			// The callback records origin, allow and retain as one string, so the final list
			// checks every answer in order and that none asks to be retained.
			GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

			// No page has finished loading yet, so the prompt brings the spinner back.
			chrome.onGeolocationPermissionsShowPrompt("http://a", callback);
			assertTrue(page.getSimpleName(), barItem(activity, R.id.refresh).getActionView() instanceof ProgressBar);
			answer("http://a", AlertDialog.BUTTON_POSITIVE);

			WebView webView = webView(activity);
			shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/x.html");
			chrome.onGeolocationPermissionsShowPrompt("http://b", callback);
			assertNull(page.getSimpleName(), barItem(activity, R.id.refresh).getActionView());
			answer("http://b", AlertDialog.BUTTON_NEGATIVE);

			// Cancelling must answer the prompt as a refusal too; idling the main looper runs the
			// queued cancel handling before answers is read.
			chrome.onGeolocationPermissionsShowPrompt("http://c", callback);
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(page.getSimpleName(), List.of("http://a true false", "http://b false false", "http://c false false"), answers);
		}
	}

	private void answer(String origin, int button) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's text must name the asking origin, which ties each dialog to its own
		// callback.
		assertEquals(origin + " would like to use your current location.", shadowOf(prompt).getMessage());
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fullscreenViewIsShownThenHiddenOnce() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			Activity activity = start(page);
			WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
			View video = new View(activity);
			video.setVisibility(View.INVISIBLE);
			int[] hidden = new int[1];

			// The view starts INVISIBLE so the check below proves the page made it visible; the
			// callback counts how often the page asks for it to be hidden.
			chrome.onShowCustomView(video, () -> hidden[0]++);
			assertEquals(page.getSimpleName(), View.VISIBLE, video.getVisibility());
			assertSame(page.getSimpleName(), activity.getWindow().getDecorView(), video.getParent());
			chrome.onHideCustomView();
			assertEquals(View.GONE, video.getVisibility());
			assertNull(page.getSimpleName(), video.getParent());
			// A second hide with nothing shown must not call the callback again, so the count
			// stays 1.
			chrome.onHideCustomView();
			assertEquals(page.getSimpleName(), 1, hidden[0]);
		}
	}

	@Test
	public void downloadLinkIsHandedToActionViewAndNoAppToViewItLeavesThePage() throws Exception {
		for (Class<? extends Activity> page : pages()) {
			Activity activity = start(page);
			DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();
			listener.onDownloadStart("http://host/file.pdf", "agent", "attachment", "application/pdf", 10);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(page.getSimpleName(), Intent.ACTION_VIEW, started.getAction());
			assertEquals("http://host/file.pdf", started.getDataString());

			// checkActivities(true) makes the shadow app throw ActivityNotFoundException when no
			// activity resolves an intent, so this second download has nowhere to go. The page
			// must catch that, start nothing and stay open.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			listener.onDownloadStart("http://host/file.pdf", "agent", "attachment", "application/pdf", 10);
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			assertNull(page.getSimpleName(), shadowOf(activity).getNextStartedActivity());
			assertFalse(page.getSimpleName(), activity.isFinishing());
		}
	}
}
