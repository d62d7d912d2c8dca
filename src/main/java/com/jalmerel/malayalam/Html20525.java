/*
 * Shows web content in a WebView, choosing the first page from saved state, then an asset path in
 * the launching intent, then a string resource. onCreate configures the view and wires three inner
 * helpers: the page client tracks load start and finish, the chrome client answers location
 * prompts and shows full-screen custom views, and the download listener passes file links to
 * another app. Progress is shown on the refresh menu item, which exists only after
 * onCreateOptionsMenu, so progress calls made before then do nothing. Lifecycle callbacks pause
 * and resume the WebView and cookie sync, and forward to WebViewLifecycle.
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
 * Hosts a WebView whose start page comes from saved state, else the intent extra, else a string
 * resource.
 */
public class Html20525 extends SherlockActivity
{

	/**
	 * Begins at -1, so onCreate looks up the theme through ActionBarHelper only when nothing
	 * assigned it first.
	 */
	int themeId = -1;
	private int selectedIndex = -1;
	WebView webView;
	boolean pageLoaded = false;
	boolean showProgressOnMenu = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Null until onCreateOptionsMenu, and left null if the inflated menus have no refresh item.
	 */
	private MenuItem refreshItem;
	private static ActionBarStyler styler = new ActionBarStyler();

	/** Calls a no-argument WebView method by name, ignoring it if unavailable. */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod returns public methods only, inherited ones included; if the WebView
				// lacks the name, NoSuchMethodException is caught and the call is dropped.
				Method webViewMethod = WebView.class.getMethod(methodName);
				// Exceptions from inside the invoked method arrive as InvocationTargetException
				// and are ignored, so callers never hear of them.
				webViewMethod.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	protected final void showProgress()
	{
		if (this.refreshItem != null)
		{
			// Shows an indeterminate spinner instead of the refresh icon until hideProgress resets
			// the action view.
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress()
	{
		if (this.refreshItem != null)
		{
			this.refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Goes before super since super's default Back handling may finish the activity.
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html20525);

		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar bar = this.getSupportActionBar();
		if (bar != null)
		{
			ActionBarHelper.applyStyle(bar, styler.getStyle(this, "none"));
			if (themeId != 2)
				;
		}

		// Needed before every CookieSyncManager.getInstance() call in this class (onPause,
		// onResume, onPageFinished); without it getInstance throws IllegalStateException.
		CookieSyncManager.createInstance(this);
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html20525ChromeClient());
		if (this.geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new Html20525WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API 7, so plugins are only turned on for API 8 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		webView.setDownloadListener(new Html20525DownloadListener());

		String urlOrFile = "";
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Returns null when the extra is missing; the test below handles null the same way as
			// an empty string.
			urlOrFile = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}
		// The extra applies only to a fresh start; after recreation the saved history is used even
		// if the intent still names a page.
		if (savedInstanceState == null && urlOrFile != null && !urlOrFile.equals(""))
		{
			urlOrFile = "file:///android_asset/Html20525" + urlOrFile;
			webView.loadUrl(urlOrFile);
		}
		else
		{
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				urlOrFile = getString(R.string.Html20525_webview_content);
				webView.loadUrl(urlOrFile);
			}
		}

		findViewById(R.id.contentLayout);
		NavigationMode navigationMode = NavigationMode.NONE;

		WebViewLifecycle.onCreate();
		AppInitializer.init(this);
	}

	

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// DialogFactory supplies dialog 0; all other ids go to Activity, which returns null for
		// ids it does not recognise.
		switch (id)
		{
		case 0: {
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getSupportMenuInflater();

		menuInflater.inflate(R.menu.webview_options_menu, menu);
		menuInflater.inflate(R.menu.default_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnMenu)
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
		boolean handled = true;

		// Back steps through WebView history while any exists; with none left, super gets the key
		// and normal Back handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.refresh: {
			if (webView != null)
			{
				webView.reload();
			}
			break;
		}
		default:
			// False only when neither ActionBarHelper nor super claims the item; super is not
			// asked once the helper returns true.
			if (!ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item))
			{
				handled = false;
			}
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		// The lifecycle hooks precede super.onPause; the WebView and cookie sync pause after it.
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
		super.onPause();
		invokeWebViewMethod("onPause");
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
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		WebViewLifecycle.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Puts WebView history into the bundle before super saves the views; onCreate restores it
		// with restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		WebViewLifecycle.onStart();
		this.getSupportActionBar();
		if (themeId != 2)
			;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		WebViewLifecycle.onStop();
	}

	private class Html20525WebClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			hideProgress();
			// pageLoaded is false from onPageStarted until here; the location prompt reads it.
			pageLoaded = true;
			// Saves cookies from this load to storage now, not at the next periodic sync.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Each load, reloads and history moves included, shows the spinner and resets
			// pageLoaded.
			showProgress();
			pageLoaded = false;
		}
	}

	private class Html20525ChromeClient extends WebChromeClient
	{
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;

		public Html20525ChromeClient()
		{
		}

		/**
		 * The dialog is non-blocking, so this method returns before any answer; one of the
		 * listeners answers the callback afterwards.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Each outcome answers the callback once; the choice is not retained.
			new AlertDialog.Builder(Html20525.this)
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
						// Back or an outside touch is treated as a refusal, so a dismissed prompt
						// still answers the page.
						callback.invoke(origin, false, false);
					}
				})
				.show();

			// Brings the spinner back when the prompt comes while pageLoaded shows the page still
			// loading.
			if (!pageLoaded)
			{
				showProgress();
			}
		}

		@Override
		public void onHideCustomView()
		{
			// Nothing to remove when no custom view is showing, as on a second hide.
			if (this.mCustomView == null)
			{
				return;
			}

			this.mCustomView.setVisibility(View.GONE);
			((ViewGroup) getWindow().getDecorView()).removeView(this.mCustomView);
			this.mCustomView = null;
			this.mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			// Added as the last child of the window's decor view, it draws above the activity
			// content until onHideCustomView removes it.
			this.mCustomView = view;
			this.mCustomView.setVisibility(View.VISIBLE);
			((ViewGroup) getWindow().getDecorView()).addView(this.mCustomView);
			this.mCustomViewCallback = callback;
		}
	}

	private class Html20525DownloadListener implements DownloadListener
	{
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength)
		{
			// The activity does no downloading; the system is asked for an app able to view this
			// URL.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try
			{
				startActivity(i);
			}
			catch (ActivityNotFoundException e)
			{
				// No installed app can open this link; the page stays as it is.
			}
		}
	}
}
