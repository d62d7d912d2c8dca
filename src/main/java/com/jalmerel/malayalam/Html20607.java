/*
 * Shows web content in one WebView and keeps its load progress, back navigation, cookies and pause
 * state in step with the activity and its action bar. onCreate configures the view and attaches
 * three inner helpers. The view client flips the shared loaded flag and the refresh spinner as
 * pages start and finish. The chrome client reads that flag while it handles location prompts and
 * fullscreen views, and the download listener passes files to other apps. Spinner changes need the
 * refresh item, which exists only after onCreateOptionsMenu.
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

/**
 * Activity around one WebView; the page comes from saved state, else the navigation extra, else a
 * string resource.
 */
public class Html20607 extends SherlockActivity {
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	/**
	 * -1 means no theme has been fetched; onCreate asks ActionBarHelper only while it still holds
	 * -1, so a value set earlier is kept.
	 */
	int themeId = -1;
	private int selectedIndex = -1;
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; showProgress and hideProgress do
	 * nothing while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Set false by onPageStarted and true by onPageFinished, and read by the chrome client's
	 * location prompt.
	 */
	boolean loaded = false;
	boolean showProgressOnCreate = false;
	
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	// Calls a no-argument WebView method by name, ignoring it where the platform lacks it
	private void invokeWebViewMethod(String methodName) {
		if (webView == null)
			return;
		
		// The lookup runs on every call; a WebView without this public method, or an exception
		// thrown inside it, lands in an empty catch, so lifecycle callers never see an error.
		try {
			Method method=WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	protected final void showProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}
	
	protected final void hideProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}
	
	public void onBackPressed() {
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html20607);
		if(themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyStyle(actionBar, actionBarStyler.getStyle(this, "none"));
		}
		// Has to come before every CookieSyncManager.getInstance call in onResume, onPause and the
		// view client, which use the instance created here.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html20607ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new Html20607ViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All four settings follow zoomEnabled together: with true, pinch zoom works and a wide
		// page first loads zoomed out to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new Html20607DownloadListener());
		String url = "";
		Intent intent = getIntent();
		if (intent != null)
			url = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		// Saved state wins over the extra, which the recreated intent still carries; on a fresh
		// start a null or "" extra falls through.
		if (savedInstanceState == null && url != null && !url.equals(""))
		{
			url = "file:///android_asset/Html20607" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			url = getString(R.string.Html20607_webview_content);
			webView.loadUrl(url);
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
			dialog  = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnCreate)
			showProgress();
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		WebViewLifecycle.onDestroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// While the WebView has history, back steps through it instead of reaching the activity:
		// after visiting two pages, the first press returns to the first page and the next one
		// goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
				webView.reload(); 
			break;
		default:
			// ActionBarHelper gets other items first; false is returned only when neither it nor
			// the superclass handles the item.
			if (ActionBarHelper.handleOptionsItem(this, item))
				break;
			if (!super.onOptionsItemSelected(item))
				result = false;
			break;
		}
		return result;
	}

	protected void onPause() {
		// Pause order is WebViewLifecycle's two hooks, the activity's own pause, the WebView's
		// onPause, and then cookie syncing stops; onResume starts the superclass, WebView and
		// cookies first and tells WebViewLifecycle last.
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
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
		// This history is what onCreate restores whenever the activity is recreated.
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

	// Shows progress while a page loads and syncs cookies when it finishes
	private class Html20607ViewClient extends WebViewClient {
		/**
		 * Removes the spinner and marks the page loaded, then flushes cookies to storage at once
		 * rather than waiting for the periodic sync.
		 */
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			loaded = true;
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Every new load, reloads and history steps included, puts the spinner up and clears
		 * loaded until onPageFinished.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
			loaded = false;
		}
	}

	// Asks before sharing the location and shows HTML5 fullscreen views
	private class Html20607ChromeClient extends WebChromeClient {
		private View customView;
		private CustomViewCallback customViewCallback;

		/**
		 * A new dialog is built per request; every invoke passes false as its last argument, so no
		 * answer is remembered and the origin is asked again next time.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			new AlertDialog.Builder(Html20607.this)
				.setMessage(origin + " would like to use your current location.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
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
			if (!loaded)
				showProgress();
		}

		public void onHideCustomView() {
			// Returns early when nothing is showing, which also keeps customViewCallback from
			// being used before onShowCustomView has set it.
			if (customView == null)
				return;
			customView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(customView);
			customView = null;
			customViewCallback.onCustomViewHidden();
		}

		/**
		 * The view goes straight onto the window's decor view, the same parent that
		 * onHideCustomView removes it from.
		 */
		public void onShowCustomView(View view, CustomViewCallback callback) {
			customView = view;
			customView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(customView);
			customViewCallback = callback;
		}
	}

	// Hands download links to whichever app handles ACTION_VIEW
	private class Html20607DownloadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			// Only the URL goes into the intent, as its data, and the system chooses the receiving
			// app from it.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app can open this link; the page stays as it is.
			}
		}
	}
}
