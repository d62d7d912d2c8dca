/*
 * Hosts a WebView with JavaScript, DOM storage and zoom turned on, and wires it to three inner
 * helpers. The page client toggles a spinner on the refresh menu item, the chrome client handles
 * location prompts and fullscreen views, and the download listener hands links to other apps. The
 * pageLoaded flag is the state they share: the page client writes it and the chrome client reads
 * it. The lifecycle callbacks forward to WebViewLifecycle. Pause and resume also stop and start
 * the WebView and the cookie sync, which CookieSyncManager.createInstance in onCreate must set up
 * before any getInstance call.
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

/**
 * Shows one WebView page. The page comes from saved state, else from the NAVIGATION_PAGE extra,
 * else from the URL in a string resource.
 */
public class Html20597 extends SherlockActivity
{
	/**
	 * Static, so one styler is shared by every instance of this activity; onCreate asks it for the
	 * "none" style for the action bar.
	 */
	private static ActionBarStyler themeHelper = new ActionBarStyler();
	WebView webView;
	/**
	 * Starts at -1 so onCreate reads the theme id only once per instance.
	 */
	int themeId = -1;
	private int cachedIndex = -1;
	/**
	 * Set true by onPageFinished and false by onPageStarted; the geolocation prompt reads it to
	 * decide whether the spinner should return.
	 */
	boolean pageLoaded = false;
	/**
	 * Read in onCreateOptionsMenu: when true, the spinner appears as soon as the refresh item
	 * exists.
	 */
	boolean progressPending = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Null until onCreateOptionsMenu runs, which is why both progress methods check it first.
	 */
	private MenuItem refreshItem;

	// Calls a no-argument WebView method by name, if the platform has it.
	private void invokeWebView(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only public methods; a missing one throws NoSuchMethodException,
				// which is swallowed, so the call does nothing on platforms without it.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e)
			{
				// Ignore
			} catch (IllegalAccessException e)
			{
				// Ignore
			} catch (InvocationTargetException e)
			{
				// Ignore
			}
		}
	}

	protected final void showProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Runs before super, whose default back handling finishes the activity.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before findViewById below, or webView1 would not be found.
		setContentView(R.layout.html20597);

		// -1 means the theme id has not been read yet.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.applyStyle(actionBar, themeHelper.getStyle(this, "none"));
		}

		// Creates the CookieSyncManager singleton that onPause, onResume and onPageFinished later
		// fetch with getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient597());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebClient597());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setPluginState exists only from API 8 on, so API 7 (ECLAIR_MR1) and below skip it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, all four settings turn on together: zoom controls, pinch zoom,
		// wide viewport and a zoomed-out first view.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new PageDownloadListener597());
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, replacing the "" default.
			page = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && page != null && !page.equals(""))
		{
			page = "file:///android_asset/Html20597" + page;
			webView.loadUrl(page);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html20597_webview_content));
		}

        findViewById(R.id.contentLayout);
        WebViewLifecycle.onCreate();
        AppInitializer.init(this);
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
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
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{	
		// Inflate menu resources.
		MenuInflater inflater = getSupportMenuInflater();
				
			// Both menus are inflated before refreshItem is looked up, so the refresh item is
			// found whichever menu holds it.
			inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Add extra menu items
		inflater.inflate(R.menu.default_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// If we were waiting to show progress, display it now.
		if (progressPending)
		{
			showProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		WebViewLifecycle.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		// While the WebView has history, Back steps to the previous page and is consumed; on the
		// first page it reaches super and the normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
					webView.reload();
			}
			// Counts as handled even when webView is null, so the press never reaches the helpers
			// below.
			handled = true;
			break;
			
		default:
		// Other items go to ActionBarHelper first and to super only if it declines them.
		handled = ActionBarHelper.handleOptionsItem(this, item);
			if (!handled)
			{
				handled = super.onOptionsItemSelected(item);
			}
			
			
			break;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
		// Pauses the WebView through reflection, then stops cookie syncing until onResume starts
		// it again.
		invokeWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume()
	{
		// Reverses onPause: super first, then the WebView, the cookie sync and WebViewLifecycle
		// last.
		super.onResume();
		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
		WebViewLifecycle.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Writes the WebView history into the bundle that onCreate later hands to restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		WebViewLifecycle.onStart();

		getSupportActionBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		WebViewLifecycle.onStop();
	}

	// Shows progress while a page loads and syncs cookies when it finishes.
	private class PageWebClient597 extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			hideProgress();
			pageLoaded = true;
			// Pushes cookies to storage now rather than waiting for the next periodic sync.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Each new load marks the page unfinished and puts the spinner back.
			showProgress();
			pageLoaded = false;
		}
	}

	// Asks before sharing the location and shows HTML5 fullscreen views.
	private class PageChromeClient597 extends WebChromeClient
	{
		private View customView;
		private CustomViewCallback customViewCallback;

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// The third argument of every callback.invoke below is false, so the answer is not
			// retained and a later request asks again.
			new AlertDialog.Builder(Html20597.this)
				.setMessage(origin + " would like to use your current location.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Dismissing the dialog without a button counts as a refusal, so the page
						// always gets an answer.
						callback.invoke(origin, false, false);
					}
				})
				.show();
			if (!pageLoaded)
			{
				showProgress();
			}
		}

		@Override
		public void onHideCustomView()
		{
			if (customView == null)
			{
				return;
			}
			customView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(customView);
			// Cleared before the callback, so a repeated hide stops at the null guard.
			customView = null;
			customViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			// The view is laid over the whole window by adding it to the decor view; the callback
			// is kept for onHideCustomView.
			customView = view;
			customView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(customView);
			customViewCallback = callback;
		}
	}

	// Hands download links to whichever app handles ACTION_VIEW.
	private class PageDownloadListener597 implements DownloadListener
	{
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// No installed app can open this link; the page stays as it is.
			}
		}
	}
}
