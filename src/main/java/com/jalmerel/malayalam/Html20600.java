/*
 * Shows bundled HTML pages in a single WebView inside an ActionBarSherlock activity. onCreate sets
 * up the WebView and attaches three inner handlers. A view client toggles the refresh item's
 * spinner and the pageLoaded flag around each load. A chrome client handles location prompts and
 * fullscreen custom views, and a download listener hands files to other apps. The first page comes
 * from saved WebView state, else an asset path named by an intent extra, else a string resource.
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

public class Html20600 extends SherlockActivity {

	  /**
	   * Static, so one styler serves every instance of this activity; onCreate asks it for the
	   * style keyed "none".
	   */
	  private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	int themeId = -1;
	private int unusedIndex = -1;
	/**
	 * False from onPageStarted until onPageFinished; the location prompt reads it to decide
	 * whether the spinner should stay up.
	 */
	boolean pageLoaded = false;
	boolean progressOnCreate = false;
	boolean geolocationEnabled = false;
	WebView webView;
	/**
	 * One flag drives all four zoom settings in onCreate, so built-in controls, pinch zoom,
	 * overview mode and wide viewport switch together.
	 */
	private boolean zoomEnabled = true;


	/**
	 * Null until onCreateOptionsMenu runs; showProgress and hideProgress check it, so load events
	 * that arrive before the menu exists change nothing.
	 */
	private MenuItem refreshItem;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a null webView or any
	 * of the three caught reflection failures makes the call a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method, ignore.
			} catch (IllegalAccessException e) {
				// Illegal access, ignore.
			} catch (InvocationTargetException e) {
				// Invocation target exception, ignore.
			}
		}
	}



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
		// Reached when onKeyDown lets BACK through because the WebView has no history left; the
		// helper is told before the default handling finishes the activity.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html20600);


		// find the theme properties
		if (themeId == -1) {
			// -1 means the theme id has not been looked up yet, so it is fetched once per
			// instance.
			themeId = ActionBarHelper.getThemeId(this);
		}

		// find the action bar
		ActionBar actionBar = getSupportActionBar();

		// style the action bar
		if (actionBar != null) {
			ActionBarHelper.applyStyle(actionBar, actionBarStyler.getStyle(this, "none"));
		}





		// cookie manager
		CookieSyncManager.createInstance(this);

		// WebView
		webView = (WebView) findViewById(R.id.webView1);

		// WebView client
		webView.setWebChromeClient(new ChromeClientHtml20600());


		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		// Without this client, page start and finish events would not reach the spinner or
		// pageLoaded.
		webView.setWebViewClient(new ViewClientHtml20600());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		// database
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		// dom storage
		webView.getSettings().setDomStorageEnabled(true);


		// plugin support
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// setPluginState exists from API 8, hence the SDK_INT > ECLAIR_MR1 guard.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// download listener
		webView.setDownloadListener(new DownloadListenerHtml20600());

		// default content
		
		String page = "";
		// getStringExtra returns null when the extra is missing, replacing the "" default.
		Intent intent = this.getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}

		// Saved WebView history wins over the page extra, which the recreated intent still carries.
		// On a fresh start a null or "" extra falls through to the default content.
		if (savedInstanceState == null && page != null && !page.equals("")) {
			String url = "file:///android_asset/Html20600" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html20600_webview_content));
		}


		findViewById(R.id.contentLayout);

		
		
		// activity created
		NavigationMode navigationMode = NavigationMode.NONE;
		WebViewLifecycle.onCreate();
		AppInitializer.init(this);

	}



	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;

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
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		menuInflater.inflate(R.menu.default_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (progressOnCreate) {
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
		// BACK first walks the WebView's history and is consumed; only with no page to go back to
		// does it reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays true for refresh and for items the helper or superclass handled; false tells the
		// framework the selection went unconsumed.
		boolean retVal = true;

		switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                	webView.reload();
                }
                break;

            default:
            	if (!ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
            		retVal = false;
            	}
            	break;
		}

		return retVal;
	}

	@Override
	protected void onPause() {
		// Helper hooks run before the activity's own pause, and the WebView is paused and cookie
		// syncing stopped last; onResume instead calls super first and the helper last.
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
		invokeWebViewMethod("onPause");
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
		// Saves the WebView back/forward list; onCreate restores it whenever the activity is
		// recreated.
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


	// page progress and cookie sync
	private class ViewClientHtml20600 extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state set in onPageStarted and syncs cookies written by the page
			// right away instead of waiting for the periodic sync.
			hideProgress();
			pageLoaded = true;
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
			pageLoaded = false;
		}
	}

	// location prompt and fullscreen video
	private class ChromeClientHtml20600 extends WebChromeClient {
		/**
		 * The fullscreen view attached to the window decor, or null when none is shown;
		 * onHideCustomView treats null as nothing to hide.
		 */
		private View customView;
		private CustomViewCallback customViewCallback;

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Each answer passes retain=false, so the choice covers this request only and the
			// origin is asked again next time; dismissing the dialog counts as a refusal.
			new AlertDialog.Builder(Html20600.this)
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
			// The prompt can appear mid-load; if the page has not finished, the spinner is shown
			// again.
			if (!pageLoaded) {
				showProgress();
			}
		}

		@Override
		public void onHideCustomView() {
			if (customView == null) {
				return;
			}
			// The view is hidden, detached and cleared before the callback runs, so a repeated
			// hide call stops at the null check above.
			customView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(customView);
			customView = null;
			customViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The view goes straight onto the window's decor view, covering the layout, and the
			// callback is kept for onHideCustomView to call.
			customView = view;
			customView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(customView);
			customViewCallback = callback;
		}
	}

	// downloads open in another app
	private class DownloadListenerHtml20600 implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			// The download URL goes to whichever app handles ACTION_VIEW for it; the user agent,
			// disposition, MIME type and length are ignored.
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
