/*
 * Presents a bundled HTML page in a WebView, chosen from an intent extra or a default string
 * resource URL, and restores the WebView's history after recreation. onCreate wires the WebView to
 * three inner helpers: a client that updates pageLoaded and shows or hides a spinner on the
 * refresh menu item, a chrome client that asks before sharing location and adds fullscreen views
 * to the window, and a download listener that opens links in another app. The refresh item is
 * stored in onCreateOptionsMenu, so spinner calls made before the menu exists do nothing.
 * Lifecycle callbacks forward to WebViewLifecycle and pause or resume the WebView and cookie
 * syncing in pairs.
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

public class Html20611 extends SherlockActivity {
    /**
     * A single styler serves all instances; onCreate uses its "none" style.
     */
    private static ActionBarStyler styler = new ActionBarStyler();
    WebView webView;
	/**
	 * Stays -1 until onCreate fills it; the lookup runs only while that marker is present.
	 */
	int themeId = -1;
	private int savedPage = -1;
	/**
	 * Tracks whether the current page has finished loading; set by the page client and read by the
	 * geolocation prompt.
	 */
	boolean pageLoaded = false;
	boolean showProgressOnMenu = false;
	boolean geolocationEnabled = false;

	// Invokes a no-argument WebView method by name, ignoring it where the method is unavailable
	private void callWebViewMethod(String name) {
		// Returns early while onCreate has not yet assigned webView.
		if (webView == null) {
			return;
		}
		try {
			// Called through reflection so that a WebView without this public method is skipped;
			// exceptions from the call are swallowed too.
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	/**
	 * Stays null until onCreateOptionsMenu runs, which makes showProgress and hideProgress no-ops
	 * before then.
	 */
	private MenuItem refreshItem;
	
	protected final void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		// Reached for the back key only when the WebView had no page to go back to, since
		// onKeyDown consumes the key otherwise.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html20611);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyStyle(actionBar, styler.getStyle(this, "none"));
		}
		CookieSyncManager.createInstance(this);
		// The layout must contain this view, as onKeyDown and onSaveInstanceState use webView
		// without checking for null.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html20611ChromeClient());
		if (geolocationEnabled) {	
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new Html20611WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path depends on the package name: com.example.app gives
		// /data/data/com.example.app/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled, though declared below, is set to true at construction, so all four zoom and
		// viewport settings are enabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new Html20611DownloadListener());
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives null, not the empty default, so the next condition tests for
			// both.
			navigationPage = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html20611" + navigationPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			// After recreation the saved history is restored, and the extra and default URL are
			// ignored.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html20611_webview_content));
		}
		findViewById(R.id.contentLayout);
		NavigationMode navigationMode = NavigationMode.NONE;
		WebViewLifecycle.onCreate();
		AppInitializer.init(this);
	}

	private boolean zoomEnabled = true;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		    case 0: {
				// Id 0 comes from DialogFactory; other ids go to the framework default, which is
				// null for unknown ids.
				dialog = DialogFactory.createDialog(this);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// With the flag set, the spinner is shown as soon as the refresh item exists.
		if (showProgressOnMenu) {
			showProgress();
		}
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		WebViewLifecycle.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back first walks the WebView's history; only when no earlier page remains does the
		// superclass get the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack();
	        res = true;
	    }
		else {
			res = super.onKeyDown(keyCode, event);	
		}
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
    	switch (item.getItemId()) {
    		case R.id.refresh: {
    			if (webView != null) {
    				webView.reload();
    			}
    			break;
    		}
    		default: {
    			// Short-circuits, so the superclass sees the item only if ActionBarHelper did not
    			// handle it.
    			res = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    			break;
    		}
    	}
	    return res;
	}
	
	@Override
	protected void onPause() {
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
		// Pauses the WebView via reflection, so platform versions without a public onPause skip
		// the call.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		WebViewLifecycle.onResume(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the back/forward list in the bundle that onCreate hands to restoreState after
		// recreation.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		WebViewLifecycle.onStart();
		getSupportActionBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		WebViewLifecycle.onStop();
	}

	// Shows progress while a page loads and syncs cookies when it finishes
	private class Html20611WebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			pageLoaded = true;
			// Pushes cookies from the finished page to storage right away.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
			pageLoaded = false;
		}
	}

	// Asks before sharing the location and shows HTML5 fullscreen views
	private class Html20611ChromeClient extends WebChromeClient {
		private View customView;
		private CustomViewCallback customViewCallback;

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			new AlertDialog.Builder(Html20611.this)
				.setMessage(origin + " would like to use your current location.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Grants access once without retaining it, so the next request from this
						// origin prompts again.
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
			// A request that arrives mid-load shows the spinner again.
			if (!pageLoaded) {
				showProgress();
			}
		}

		@Override
		public void onHideCustomView() {
			if (customView == null) {
				return;
			}
			// The view is hidden and detached before the field is cleared, then the WebView is
			// told the fullscreen view has closed.
			customView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(customView);
			customView = null;
			customViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			customView = view;
			customView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(customView);
			customViewCallback = callback;
		}
	}

	// Hands download links to whichever app handles ACTION_VIEW
	private class Html20611DownloadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				// If no installed app can open the URL, the exception is caught and nothing else
				// happens.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app can open this link; the page stays as it is.
			}
		}
	}
}
