/*
 * Shows bundled HTML in one WebView inside an action-bar activity, using the refresh menu item as
 * a loading spinner. onCreate configures the WebView and its clients, then chooses whether to
 * restore history, open an asset page or load a URL from a string resource. The inner view and
 * chrome clients share pageLoaded and refreshItem with the activity to drive the spinner.
 * Lifecycle callbacks forward to WebViewLifecycle, pause and resume the WebView by reflection, and
 * stop or start cookie syncing.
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

public class Html20580 extends SherlockActivity 	{

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView = null;
	private static ActionBarStyler styleHelper = new ActionBarStyler();
    /**
     * Null until onCreateOptionsMenu runs, so page callbacks that fire before the menu exists make
     * showProgress and hideProgress do nothing.
     */
    private MenuItem refreshItem;
    int themeId = -1;
    private int unusedIndex = -1;
    /**
     * False from onPageStarted until onPageFinished; the geolocation prompt reads it to put the
     * spinner back while a page is still loading.
     */
    boolean pageLoaded = false;
    boolean showProgressOnCreate = false;
    boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
/**
 * Looks up a public no-argument WebView method by name and calls it, so a method the running
 * platform lacks, cannot reach or that throws is skipped instead of breaking the lifecycle
 * callback; nothing happens while webView is null.
 */
private void callWebViewMethod(final String name) {
		
		if (webView != null) {
			try {
			  WebView.class.getMethod(name).invoke(webView);
			}
			catch (final NoSuchMethodException e) { /* fail silently */ }
			catch (final IllegalAccessException e) { /* fail silently */ }
			catch (final InvocationTargetException e) { /* fail silently */ }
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
		WebViewLifecycle.onBackPressed(this);
		super.onBackPressed();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, which searches this layout for a WebView with id
		// webView1.
		setContentView(R.layout.html20580);
					
		if(themeId == -1) {
    		themeId = ActionBarHelper.getThemeId(this);
    	}

    	ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null) {
    		ActionBarHelper.applyStyle(actionBar, styleHelper.getStyle(this, "none"));   		
    	}

        // CookieSyncManager.getInstance() in onPause, onResume and onPageFinished depends on this
        // call having happened first.
        CookieSyncManager.createInstance(this);

		webView = (WebView)this .findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html20580ChromeClient());		
		if (geolocationEnabled) this.webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new Html20580ViewClient());
		webView.getSettings().setJavaScriptEnabled(true);	
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
    	webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    	webView.getSettings().setDomStorageEnabled(true);
    	// Runs only above ECLAIR_MR1, that is API level 8 and later, where setPluginState exists.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	
    	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	webView.getSettings().setUseWideViewPort(zoomEnabled);
    	webView.setDownloadListener(new Html20580DownloadListener());
			
		String pageUrl = "";
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			pageUrl = launchIntent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
		}
		// Saved history wins on recreation, whose intent still carries the extra. A non-empty page
		// extra loads only on a fresh start, and the default content when there is neither.
		if (savedInstanceState == null && pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Html20580" + pageUrl;
			webView.loadUrl(pageUrl);
		}
		else {
		  if (savedInstanceState != null) {
		  	webView.restoreState(savedInstanceState);
		  }
		  else {
		  	// The resource string goes straight to loadUrl, so it is treated as a URL.
		  	webView.loadUrl(getString(R.string.Html20580_webview_content));
		  }
		}
		
		this .findViewById(R.id.contentLayout);

		NavigationMode navigationMode = NavigationMode.NONE;
		
		WebViewLifecycle.onCreate();

        AppInitializer.init(this);

	}
	
	/**
	 * Id 0 builds the dialog through DialogFactory; any other id goes to the default
	 * implementation, which returns null for ids it does not know.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch(id) {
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
	public boolean onCreateOptionsMenu( Menu menu ) {
		
		// Inflate your menu.
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		menuInflater.inflate(R.menu.default_options_menu, menu);
			
		// Looked up after both menus are inflated, so the item may come from either one; it stays
		// null if neither defines it.
		this.refreshItem = menu.findItem(R.id.refresh);
		
    	if(showProgressOnCreate) {
    		this.showProgress();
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
		// Back steps through WebView history first; only when there is nothing to go back to does
		// the key reach the activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
		
		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean eventConsumed = false;
		
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				eventConsumed = true;
				break;
			default:
				if (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
					eventConsumed = true;
				}					
				break;	
		}
		
		return eventConsumed;
	}
	
	@Override
	protected void onPause() {
		
    	// Both WebViewLifecycle hooks run before super.onPause(); the WebView itself is paused
    	// after it.
    	WebViewLifecycle.prePause();		
		WebViewLifecycle.onPause();
		
		super.onPause();
		
		callWebViewMethod("onPause");
	

		CookieSyncManager.getInstance().stopSync();
	}
	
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

	private class Html20580ViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the spinner, marks the page loaded and pushes cookies to storage at once
			// rather than waiting for the next periodic sync.
			hideProgress();
			pageLoaded = true;
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each new navigation, including a reload from the refresh item, shows the spinner and
			// clears pageLoaded.
			showProgress();
			pageLoaded = false;
		}		
	}
	
	private class Html20580ChromeClient extends WebChromeClient {
	
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;

		public Html20580ChromeClient() {			
		}

	    /**
	     * OK, Cancel and dismissing the dialog each answer the callback once; the last argument
	     * false means the decision is not kept beyond the current page.
	     */
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	new AlertDialog.Builder(Html20580.this)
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
	    	
	    	// Re-shows the spinner when the prompt arrives while a page is still loading.
	    	if (!pageLoaded) {
	  
				showProgress();
			}			
	    }
	    
	    /**
	     * The following methods and fields support the HTML5 fullscreen API.
	     */

		@Override
		public void onHideCustomView() {
	    	
	    	if (mCustomView == null)
	    		return;
	    	
	        // The view is hidden, detached from the decor view and forgotten before the callback
	        // tells the WebView that full screen has ended.
	        mCustomView.setVisibility(View.GONE);
	        
	        ((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
	        mCustomView = null;
	        mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			
	    	// The WebView's full-screen view is laid over the whole window by adding it to the
	    	// decor view; the callback is kept for onHideCustomView.
	    	mCustomView = view;
	        mCustomView.setVisibility(View.VISIBLE);
	        ((ViewGroup) getWindow().getDecorView()).addView(mCustomView);
	        mCustomViewCallback = callback;	        
		}

	}
	private class Html20580DownloadListener implements DownloadListener {
		
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			
			// Downloads are not saved here: the URL is handed to whichever app handles ACTION_VIEW
			// for it.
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
