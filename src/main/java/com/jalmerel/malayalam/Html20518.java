/*
 * Shows a WebView whose first page is a bundled asset named by the launching intent, the history
 * saved before recreation, or a URL from a string resource. The inner view client sets the shared
 * pageLoaded flag and a spinner on the refresh menu item as pages start and finish. The inner
 * chrome client answers location prompts with a dialog and lays full-screen custom views over the
 * window. Downloads are handed to other apps as ACTION_VIEW intents. Lifecycle callbacks are
 * forwarded to WebViewLifecycle, and cookie syncing follows pause and resume, which needs
 * CookieSyncManager.createInstance in onCreate to run first.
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

public class Html20518 extends SherlockActivity {

 private static ActionBarStyler actionBarStyler = new ActionBarStyler();
 WebView webView;
 private MenuItem refreshItem;
 /**
  * -1 means the theme has not been looked up yet; every new instance starts there, so onCreate
  * fetches it from ActionBarHelper on each creation.
  */
 int themeId = -1;
 private int pendingIndex = -1;
 boolean pageLoaded = false;
 boolean showProgressOnMenu = false;
 boolean geolocationEnabled = false;
 /**
  * One flag drives four settings in onCreate: built-in zoom controls, zoom support, overview mode
  * and wide viewport.
  */
 private boolean zoomEnabled = true;
 /**
  * Does nothing until onCreateOptionsMenu has stored refreshItem, so a page that starts loading
  * before the menu exists shows no spinner.
  */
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
		setContentView(R.layout.html20518);
		
		if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
		ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
        	ActionBarHelper.applyStyle(actionbar, actionBarStyler.getStyle(this, "none"));
	        if (themeId != 0) {
	        	
	        }
        }
        
		// Must come before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance(), which throws if no instance was created.
		CookieSyncManager.createInstance(this); 
		
		
      webView = (WebView) findViewById(R.id.webView1);
      webView.setWebChromeClient(new Html20518ChromeClient());
      
      if (geolocationEnabled) {
       webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new Html20518ViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Built from the package name, e.g. "/data/data/com.jalmerel.malayalam/databases/".
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
		   // setPluginState is not available on ECLAIR_MR1 and older releases, so the call is made
		   // only on newer ones.
		   if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		   }
		   webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		   webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);   
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      webView.setDownloadListener(new Html20518DownloadListener());
      
     // getStringExtra returns null when the extra is absent, so page can be null by the time the
     // branch below tests it.
     String page = "";
  
  Intent intent = getIntent();
  if (intent != null) {
  	page = intent.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
  }
  
  String url;
  
  if (savedInstanceState == null && page != null && !page.equals("")) {
   url = "file:///android_asset/Html20518" + page;
      webView.loadUrl(url);   
  } 
  else  if (savedInstanceState != null) {
      // On recreation the saved history wins even if the intent still names a page, so the user
      // returns to where they were instead of the start page.
      webView.restoreState(savedInstanceState);
  } 
  else 
	{
      // Reached on a fresh start when the extra is null or empty.
      webView.loadUrl(getString(R.string.Html20518_webview_content));
  }
		
		findViewById(R.id.contentLayout);
  
  NavigationMode navigationMode = NavigationMode.NONE;
        
        WebViewLifecycle.onCreate();
        AppInitializer.init(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	  // Only id 0 is built here, through DialogFactory; every other id goes to the default
	  // implementation.
	  switch(id) {
	    case 0: 
	    	dialog = DialogFactory.createDialog(this);
	  break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    }
	    return dialog;
  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getSupportMenuInflater();
  // Both menus fill the same Menu; R.id.refresh must be in one of them, or findItem returns null
  // and the spinner is never shown.
  inflater.inflate(R.menu.webview_options_menu, menu);
  inflater.inflate(R.menu.default_options_menu, menu);
		 // Kept for showProgress and hideProgress. showProgressOnMenu reapplies the spinner whenever
		 // the menu is rebuilt.
		 refreshItem = menu.findItem(R.id.refresh);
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back walks the WebView history first; returning true consumes the key, so the activity
	    // stays open while there are pages to go back to.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for refresh and for items ActionBarHelper accepts; becomes false only when
		// the superclass also declines the item.
		boolean handled = true;
		 switch (item.getItemId()) {
     case R.id.refresh:
         if (webView != null) {
             webView.reload();
         }
      break;

     default:
      if (ActionBarHelper.handleOptionsItem(Html20518.this, item)) {
       break;
      }

      if (!super.onOptionsItemSelected(item)) {
       handled = false;
      }
         }
		return handled;
	}

	@Override
	protected void onPause() {
		WebViewLifecycle.prePause();
		WebViewLifecycle.onPause();
      super.onPause();
      if (webView != null) {
       try {
        // The method is looked up by reflection, so where WebView has no public onPause the
        // NoSuchMethodException is ignored and pausing goes on; errors thrown by the call itself
        // are ignored the same way.
        WebView.class.getMethod("onPause").invoke(webView);
       } catch (NoSuchMethodException ex) {
       } catch (IllegalAccessException ex) {
       } catch (InvocationTargetException ex) {
       }
      }
      // Background cookie syncing stops while paused; onResume restarts it.
      CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		 if (webView != null) {
		  try {
    WebView.class.getMethod("onResume").invoke(webView);
   } catch (NoSuchMethodException ex) {
   } catch (IllegalAccessException ex) {
   } catch (InvocationTargetException ex) {
   }
		 }
   CookieSyncManager.getInstance().startSync();
		WebViewLifecycle.onResume(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
 // Saves the WebView history, which onCreate restores whenever the activity is recreated.
 webView.saveState(outState);
 super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
  super.onStart();
		WebViewLifecycle.onStart();

  ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
	        if (themeId != 0) {
	        	
	        }
        }
	}

 @Override
 protected void onStop() {
  super.onStop();
  WebViewLifecycle.onStop();
 }

 private class Html20518ViewClient extends WebViewClient {

  @Override
  public void onPageFinished(WebView view, String url) {
   hideProgress();
   // pageLoaded is false from onPageStarted until here; the location prompt reads it.
   pageLoaded = true;
   // Requests a cookie sync as soon as each page finishes, on top of the periodic sync started in
   // onResume.
   CookieSyncManager.getInstance().sync();
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
   showProgress();
   pageLoaded = false;
  }
 }

 private class Html20518ChromeClient extends WebChromeClient {

  private View mCustomView;
  private CustomViewCallback mCustomViewCallback;

  public Html20518ChromeClient() {
  }

  public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
   // Each outcome answers the callback once; the choice is not retained.
   new AlertDialog.Builder(Html20518.this)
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

   // show() does not wait for an answer, so this runs while the dialog is open; a prompt that
   // arrives before onPageFinished puts the spinner back, and the next onPageFinished clears it.
   if (!pageLoaded) {
    showProgress();
   }
  }

  @Override
  public void onHideCustomView() {
   // A hide with nothing shown returns early, so a shown view is detached and reported to its
   // callback only once.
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

 private class Html20518DownloadListener implements DownloadListener {

  public void onDownloadStart(String url, String userAgent,
    String contentDisposition, String mimeType, long contentLength) {
   // Whatever app handles ACTION_VIEW for this URL decides what to do with it; only the URL is
   // passed on.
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
