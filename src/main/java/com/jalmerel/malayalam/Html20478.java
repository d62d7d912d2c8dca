/*
 * Hosts one WebView that shows, in order of preference, the state saved before recreation, a page
 * under the Html20478 asset folder named by an intent extra, or a default URL from resources.
 * WebViewClientHandler sets pageLoaded and puts a spinner on the refresh menu item while a page
 * loads, and WebChromeHandler reads that flag when it asks for location access. WebChromeHandler
 * also lays fullscreen custom views over the window, and DownloadHandler passes download links to
 * other apps. Each lifecycle callback forwards to WebViewLifecycle, and pause and resume also
 * pause the WebView and stop or start cookie syncing.
 */
package com.jalmerel.malayalam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html20478 extends SherlockActivity {
	private static ActionBarStyler styleProvider = new ActionBarStyler();

	// Calls a no-argument WebView method by reflection; failures are ignored.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, inherited ones included; if WebView has no
				// public no-argument method with this name, the NoSuchMethodException is caught
				// and nothing happens.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Null until onCreate assigns it; onKeyDown and onSaveInstanceState use it without a check, so
	 * they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so page callbacks that arrive earlier leave the action
	 * bar unchanged.
	 */
	private MenuItem refreshItem;

	int themeId = -1;
	private int cachedId = -1;

	boolean pageLoaded = false;
	/**
	 * Read only when the menu is built; if true, the refresh item starts out showing the spinner.
	 */
	boolean showProgressOnMenu = false;
	/**
	 * The WebView turns on geolocation only if this is true when onCreate runs; it starts false.
	 */
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Swaps the refresh icon for the indeterminate progress layout; hideRefreshProgress passes
	 * null to bring the plain item back.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		// The helper is told before super, which may finish the activity.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html20478);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.applyStyle(bar, styleProvider.getStyle(this, "none"));
		}

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientHandler());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is set only above API level 7, because WebSettings.setPluginState first
		// appeared in API level 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadHandler());
		String currentPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			currentPage = intent
					.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}
		// Saved state wins on recreation, whose intent still carries the extra. On a fresh start a
		// missing extra (null) or an empty one falls through to the default page.
		if (savedInstanceState == null && currentPage != null && !currentPage.equals("")) {
			String url = "file:///android_asset/" + "Html20478" + currentPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html20478_webview_content));
		}

		findViewById(R.id.contentLayout);
		NavigationMode navigationMode = NavigationMode.NONE;
		WebViewLifecycle.onCreate();
		AppInitializer.init(this);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Only id 0 is built here, by DialogFactory; any other id goes to the framework
			// default.
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// Both menus go into the same Menu, so refresh is looked up across the combined items.
		inflater.inflate(R.menu.webview_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.showProgressOnMenu) {
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		WebViewLifecycle.onDestroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the back key, page history is walked first, and the activity sees the key
		// only when none is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return handled;
		}

		// Refresh returns true even if webView is null. Other items go to ActionBarHelper first
		// and reach super only if the helper declines; false is returned only when neither claims
		// the item.
		if ((ActionBarHelper.handleOptionsItem(this, item))
				|| (super.onOptionsItemSelected(item))) {
			return handled;
		}
		return false;
	}

	protected void onPause() {
		// The helper runs before super on pause, and the WebView and cookie sync are paused after
		// it; onResume runs these steps in reverse order.
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
		// Calls WebView.onPause by reflection; if the method is absent, the call is skipped.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		WebViewLifecycle.onResume(this);
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate whenever the activity is recreated.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	protected void onStart() {
		super.onStart();
		WebViewLifecycle.onStart();

		getSupportActionBar();
	}

	protected void onStop() {
		super.onStop();
		WebViewLifecycle.onStop();
	}

	/**
	 * Shows the spinner from onPageStarted until onPageFinished and asks CookieSyncManager to sync
	 * as soon as each page completes.
	 */
	private class WebViewClientHandler extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			hideRefreshProgress();
			// pageLoaded is false from onPageStarted until here; the location prompt
			// reads it.
			pageLoaded = true;
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showRefreshProgress();
			pageLoaded = false;
		}
	}

	private class WebChromeHandler extends WebChromeClient {

		/**
		 * Holds the fullscreen view while it is shown and null otherwise; mCustomViewCallback is
		 * its matching callback.
		 */
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;

		public WebChromeHandler() {
		}

		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Each outcome answers the callback once; the choice is not retained.
			new AlertDialog.Builder(Html20478.this)
					.setMessage(origin + " would like to use your current location.")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									callback.invoke(origin, true, false);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									callback.invoke(origin, false, false);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();

			// show() returns before the user answers, so this runs at once and puts the spinner
			// back if a page is still loading.
			if (!pageLoaded) {
				showRefreshProgress();
			}
		}

		@Override
		public void onHideCustomView() {
			// This check turns a hide with no custom view shown, or a repeated hide, into a no-op.
			if (mCustomView == null) {
				return;
			}

			mCustomView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			mCustomView = view;
			mCustomView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(mCustomView);
			mCustomViewCallback = callback;
		}
	}

	/**
	 * Sends every download URL to whatever app handles ACTION_VIEW for it; the user agent,
	 * disposition, MIME type and length go unused.
	 */
	private class DownloadHandler implements DownloadListener {

		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No installed app can open this link; the page stays as it is.
			}
		}
	}

}
