/*
 * Hosts a single HTML page in a WebView and ties the activity's lifecycle, menu and back key to
 * it. onCreate styles the action bar, configures the WebView, installs three client objects and
 * then starts a load. A fresh launch with a non-empty NAVIGATION_PAGE extra opens a file under the
 * Html20588 asset folder, any saved state replays the WebView's own history instead, and otherwise
 * a URL from a string resource is loaded. The WebViewClient and the chrome client share pageLoaded
 * and the refresh menu item, which is swapped for a spinner while a page loads. Pause and resume
 * reach the WebView and cookie syncing in mirrored order, and downloads leave the app as view
 * intents.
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

/**
 * Activity that shows one HTML page in a WebView. The page comes from saved state, from an intent
 * extra or from a string resource.
 */
public class Html20588 extends SherlockActivity { 

	/**
	 * Assigned once in onCreate from the layout; onKeyDown and onSaveInstanceState use it without
	 * a null check, so they depend on onCreate having run.
	 */
	WebView webView;
	
	int themeId = -1;

	private int pendingIndex = -1;

	/**
	 * Starts false and is cleared again at every page start; the geolocation prompt reads it to
	 * decide whether the spinner should still show.
	 */
	boolean pageLoaded 			= false;
	boolean showProgressOnMenu 		= false;
	boolean geolocationEnabled		= false;
    /**
     * Null until onCreateOptionsMenu runs, and null if neither inflated menu has R.id.refresh;
     * spinner requests made while it is null are dropped.
     */
    private MenuItem refreshItem;
    private boolean zoomSupport		= true;

    private static ActionBarStyler styler	= new ActionBarStyler();
    
    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(final String methodName) {
		// Looking the method up by name at run time lets this run whether or not WebView offers
		// it; an exception thrown inside the called method arrives wrapped in
		// InvocationTargetException and is dropped too.
		if (webView != null)
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ignored) {
			}
	}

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
		// Back presses that onKeyDown consumes for in-page history do not reach here; this path
		// tells WebViewLifecycle first, then lets the activity handle Back.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html20588);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyStyle(actionBar, styler.getStyle(this, "none"));
		}

		// onPause, onResume and onPageFinished all call CookieSyncManager.getInstance, which needs
		// this createInstance call to have run first.
		CookieSyncManager.createInstance(this);	
		
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new Html20588ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new Html20588WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// ECLAIR_MR1 is API level 7, so plugins are switched on from API level 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomSupport);	
		webView.getSettings().setSupportZoom(zoomSupport);
		webView.getSettings().setLoadWithOverviewMode(zoomSupport);
		webView.getSettings().setUseWideViewPort(zoomSupport);
		webView.setDownloadListener(new Html20588DownloadListener());
		
		String url = "";
		
		Intent intent = getIntent();
		if (intent != null) {			
			// getStringExtra yields null when the extra is absent, replacing the empty default;
			// the test below covers both null and "".
			url = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}
		
		if (savedInstanceState == null && url != null && ! url.equals("")) {
			url = "file:///android_asset/Html20588" + url;
		
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Reads back the history that onSaveInstanceState stored with saveState.
			webView.restoreState(savedInstanceState);
		}
		
		else {
			webView.loadUrl(getString(R.string.Html20588_webview_content));
		}
		findViewById(R.id.contentLayout);

		NavigationMode navigationMode = NavigationMode.NONE;
		WebViewLifecycle.onCreate();

		AppInitializer.init(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			// Id 0 is the only dialog built here; any other id goes to the framework, which
			// returns null by default.
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);

	    refreshItem = menu.findItem(R.id.refresh);
       
	    if(showProgressOnMenu) {    	
	    	showRefreshProgress();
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
	    // With history, Back steps the WebView back one page and consumes the key; with none, the
	    // activity handles it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Starts true, so choosing refresh counts as handled even when webView is null and nothing
		// reloads.
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.refresh:
			if (webView != null) 
				webView.reload();
			break;
		default:
			handled = ActionBarHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Teardown runs in the reverse of onResume: WebViewLifecycle, then the activity, then the
		// WebView itself, with cookie syncing stopped last.
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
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
	protected void onSaveInstanceState(final Bundle outState) {
		// The WebView's history goes into the Bundle before super saves the view hierarchy;
		// onCreate hands the same Bundle to restoreState.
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
		// WebViewLifecycle runs after super here, unlike onPause and onDestroy, where it runs
		// first.
		WebViewLifecycle.onStop();
	}

	private class Html20588WebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			hideRefreshProgress();
			// pageLoaded is false from onPageStarted until here; the location prompt reads it.
			pageLoaded = true;
			// Forces cookies set during the load to be written out once the page is done.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showRefreshProgress();
			pageLoaded = false;
		}
	}

	private class Html20588ChromeClient extends WebChromeClient {

		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;

		public Html20588ChromeClient() {
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Each outcome answers the callback once; the choice is not retained.
			new AlertDialog.Builder(Html20588.this)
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

			// show() does not wait for an answer, so this runs at once and puts the spinner back
			// if the page is still loading.
			if (!pageLoaded) {
				showRefreshProgress();
			}
		}

		@Override
		public void onHideCustomView() {
			// A hide with nothing shown is ignored, which also keeps mCustomViewCallback from
			// being used before any show.
			if (mCustomView == null)
				return;

			// The view is detached and the field cleared before the WebView is told, so a repeated
			// hide finds nothing to remove.
			mCustomView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Adding to the decor view lays the view over the whole window rather than inside the
			// activity's layout.
			mCustomView = view;
			mCustomView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(mCustomView);
			mCustomViewCallback = callback;
		}
	}

	private class Html20588DownloadListener implements DownloadListener {

		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			// Only the URL goes into the intent; if no app accepts it, the exception below is
			// caught and the page is left alone.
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
