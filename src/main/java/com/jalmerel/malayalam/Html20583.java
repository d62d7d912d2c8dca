/*
 * Hosts one WebView in an action bar activity, sets up its settings and clients in onCreate, and
 * chooses the first page to show. The options menu and the page client share refreshItem: the menu
 * fills it, and each page start and finish swaps its icon for a spinner and back while toggling
 * pageLoaded. The chrome client answers location prompts with a dialog and mounts full-screen
 * custom views on the window decor, and the download listener hands file links to other apps.
 * Lifecycle callbacks forward to WebViewLifecycle and pause or resume the WebView and cookie
 * syncing, which needs the CookieSyncManager instance that onCreate creates first.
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
 * Shows one WebView whose first page comes from saved state, then the intent extra, then a string
 * resource, in that order.
 */
public class Html20583 extends SherlockActivity {
	
	/**
	 * Static, so one styler serves every instance of this activity; onCreate asks it for the
	 * action bar style.
	 */
	private static ActionBarStyler styleHelper = new ActionBarStyler();
	
	WebView webView;

	/**
	 * -1 means not yet read; onCreate fills it once from ActionBarHelper, so a value set before
	 * onCreate is kept.
	 */
	int themeId = -1;
	private int loadingState = -1;
	boolean pageLoaded = false;
	/**
	 * When true, the spinner goes on the refresh item as soon as the menu is built, without
	 * waiting for a page start.
	 */
	boolean showProgressOnMenu = false;
	/**
	 * As initialized this is false, so onCreate leaves the WebView's geolocation setting alone
	 * unless it is set true before then.
	 */
	boolean geolocationEnabled = false;
	/**
	 * One switch for four settings in onCreate: zoom controls, zoom support, overview mode and
	 * wide viewport all take this value.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Null until onCreateOptionsMenu runs, and stays null if the inflated menus have no refresh
	 * item; both progress helpers check it, so page callbacks that arrive before the menu exists
	 * do nothing.
	 */
	private MenuItem refreshItem;
   
    // Calls a no-argument WebView method by reflection; failures are ignored.
    private void invokeWebViewMethod(String method) {
        // webView is null before onCreate assigns it, and the call is then skipped.
        if (webView != null) {
            try {
                // getMethod finds only public methods, so on a platform whose WebView lacks the
                // named method this throws NoSuchMethodException and nothing is called.
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	
	/**
	 * Replaces the refresh icon with the indeterminate progress layout; a second call sets the
	 * same view again.
	 */
	protected final void showProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	/**
	 * A null action view puts the refresh item's normal icon back.
	 */
	protected final void hideProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}
	
	@Override
	public void onBackPressed() {
		// The helper runs before super, since the base call closes the activity by default.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or webView1 is not found and the WebView
		// setup below fails.
		setContentView(R.layout.html20583);

		// Set theme id if not yet known
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);

		// Apply the default action bar style
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyStyle(actionBar, styleHelper.getStyle(this, "none"));
			switch (themeId) {
				case 2:
				case 3:
					break;
			}
		}

		// Initialize WebView object
		
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		// Clients and the download listener are attached before any load below, so the first
		// page's start and finish already reach the page client.
		webView.setWebChromeClient(new Html20583ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new Html20583PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For package com.jalmerel.malayalam this gives
		// /data/data/com.jalmerel.malayalam/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API 7, so the plugin setting is applied from API 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new Html20583DownloadListener());

		// Starts empty, then takes the extra, which is null when the intent has no such key.
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");

		// getStringExtra gives null when the extra is absent, so null and empty both fall through.
		// Saved state wins over the extra, so a recreated activity whose intent still carries it
		// restores its history instead of reloading that page.
		if (savedInstanceState == null && page != null && !page.equals("")) {
			String pageUrl = "file:///android_asset/Html20583" + page;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// With neither saved state nor a usable extra, the URL comes from the string resource.
			webView.loadUrl(getString(R.string.Html20583_webview_content));
		}

		findViewById(R.id.contentLayout);
		NavigationMode navigationMode = NavigationMode.NONE;

		
		// These run only after the WebView is set up and its first load or restore has been
		// started.
		WebViewLifecycle.onCreate();
		AppInitializer.init(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		// Only id 0 is built here, by DialogFactory; every other id goes to the base class.
		switch (id) {
		case 0:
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
		// Both menus inflate into the same Menu, the WebView items first, then the default items.
		inflater.inflate(R.menu.webview_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
		// Looked up after both inflations, so the refresh item may come from either menu.
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnMenu)
			showProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		WebViewLifecycle.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, back steps the WebView back and consumes the key so the activity stays
		// open; with none, the key goes to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				return true;
			default:
				// Other items go to ActionBarHelper first, then to the base class; false only when
				// neither handles them.
				if (ActionBarHelper.handleOptionsItem(this, item))
					return true;
				if (super.onOptionsItemSelected(item))
					return true;
				return false;
			}
	}

	@Override
	protected void onPause() {
		// Helper calls come before super here, while onResume calls super first and the helper
		// last, so the two mirror each other.
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
		// Pauses the WebView through reflection; where the method is missing this does nothing.
		invokeWebViewMethod("onPause");
		// Relies on the instance created in onCreate; getInstance before createInstance throws
		// IllegalStateException.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		WebViewLifecycle.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the WebView's history into the same bundle that onCreate later receives and
		// passes to restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		WebViewLifecycle.onStart();
		getSupportActionBar();

		switch (themeId) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		WebViewLifecycle.onStop();
	}

	/**
	 * Each page start shows the spinner and clears pageLoaded; each finish hides it and sets the
	 * flag.
	 */
	private class Html20583PageClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			// pageLoaded is false from onPageStarted until here; the location prompt reads it.
			pageLoaded = true;
			// Flushes cookies the page set to storage once it has loaded.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
			pageLoaded = false;
		}
	}

	private class Html20583ChromeClient extends WebChromeClient {

		/**
		 * The full-screen view supplied by the page, or null when none is shown; onHideCustomView
		 * uses null to tell.
		 */
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;

		public Html20583ChromeClient() {
		}

		/**
		 * The second argument to invoke grants access: only OK passes true, while Cancel and
		 * dismissing the dialog both deny.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Each outcome answers the callback once; the choice is not retained.
			new AlertDialog.Builder(Html20583.this)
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

			// show() returns at once without waiting for an answer, so this check runs while the
			// dialog is up and puts the spinner back if the page is still loading.
			if (!pageLoaded)
				showProgress();
		}

		@Override
		public void onHideCustomView() {
			// With nothing shown there is nothing to remove, so a hide without a prior show, or a
			// second hide, returns early.
			if (mCustomView == null)
				return;

			mCustomView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
			mCustomView = null;
			// The WebView is told only after the view is detached and the field cleared.
			mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Adds the view straight to the window's decor view so it covers the whole activity
			// layout, and keeps the callback for the later hide.
			mCustomView = view;
			mCustomView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(mCustomView);
			mCustomViewCallback = callback;
		}
	}

	/**
	 * Every download the page starts is handed to another app as a VIEW intent on its URL; user
	 * agent, disposition, MIME type and length go unused.
	 */
	private class Html20583DownloadListener implements DownloadListener {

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
