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
 * Activity that shows one WebView page. It restores saved history, or else loads an asset page
 * named by the NAVIGATION_PAGE extra, or else the default content string.
 */
public class Html20594 extends SherlockActivity {
	// Action Bar styler
	private static ActionBarStyler themeHelper = new ActionBarStyler(); 
    // Current Theme ID
    int themeResId = -1;
    
    private int savedState = -1;
    
    // WebView Settings
	WebView webView;
	boolean pageLoaded = false;
	
	// Switch ON/OFF Progress Bar
	boolean showProgress = false;
	
	// Switch ON/OFF Geolocation in the WebView
	boolean geolocationEnabled = false;
	
	// Switch ON/OFF Zoom and overview mode 
	private boolean zoomEnabled = true;
	
    // Progress Bar Item
    private MenuItem refreshItem;
    
    // Invokes the named no-argument WebView method if the webkit supports it
    private void invokeWebViewMethod(final String methodName)
    {
        if (webView != null)
        {
            // Only public methods are found. If the WebView lacks the method, or the method itself
            // throws, the call is skipped silently.
            try { WebView.class.getMethod(methodName).invoke(webView); } catch (NoSuchMethodException cause) {} catch (IllegalAccessException cause) {} catch (InvocationTargetException cause) {}
        }
    }
	
    // Shows the progress indicator on the refresh button
    @SuppressWarnings("deprecation")
	protected final void showRefreshProgress()
    {
        // refreshItem stays null until onCreateOptionsMenu runs, so earlier requests do nothing
        // here. showProgress lets that method apply them later.
        if (refreshItem != null) {
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }
    
    // Reset Refresh button
    protected final void hideRefreshProgress()
    {
        if (refreshItem != null) {
        	refreshItem.setActionView(null);
        }
    }
    
    @Override
    public void onBackPressed()
    {
    	WebViewLifecycle.onBackPressed(this);
        super.onBackPressed();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.html20594);
		
        // Load theme.
        if (themeResId == -1)
        	themeResId = ActionBarHelper.getThemeId(this);
        
        // Get support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Style support action bar.
            ActionBarHelper.applyStyle(actionBar, themeHelper.getStyle(this, "none"));
        }

        // Create the WebView object.
        CookieSyncManager.createInstance(this);
        // setContentView must come first. If the layout has no webView1, this is null and the next
        // line throws.
        webView = (WebView) findViewById(R.id.webView1);
        // Set Webchrome client
        webView.setWebChromeClient(new Html20594ChromeClient());
        // Enable Geolocation for supported WebViews
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        // Set the webview client
        webView.setWebViewClient(new Html20594ViewClient());
        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // Enable Web SQL DB for the Webpage
        webView.getSettings().setDatabaseEnabled(true);
        // For example, package com.jalmerel.malayalam gives
        // /data/data/com.jalmerel.malayalam/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);
        // Enable Flash and other Plugin support
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	// Runs only when SDK_INT is above ECLAIR_MR1, that is API 8 and later.
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Enable Zoom and display as overview mode
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Set the Download Listener
        webView.setDownloadListener(new Html20594DownloadListener());
        
        // Read the intent that started this activity
        String navigation = "";
        Intent i = getIntent();
        if (i != null) {
        	// getStringExtra gives null when the extra is absent. The check below treats null like
        	// the empty string.
        	navigation = i.getStringExtra("com.jalmerel.malayalam.NAVIGATION_PAGE");
        }
        
        if (savedInstanceState == null && navigation != null && !navigation.equals("")) {
        	String url = "file:///android_asset/Html20594" + navigation;
        	// Open the requested page from the assets
            webView.loadUrl(url);
        } else {
        	// Default webview content
            if (savedInstanceState != null)
            	webView.restoreState(savedInstanceState);
            else
            	webView.loadUrl(getString(R.string.Html20594_webview_content));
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
        switch (id) {
        	default:
	            dialog = super.onCreateDialog(id);
	            break;
	        case 0:
	            // Dialog id 0 comes from DialogFactory. Every other id goes to the superclass.
	            dialog = DialogFactory.createDialog(this);
	            break;
        }
        return dialog;
    }

    // This method is called once, the first time we create the options menu. 
    // onPrepareOptionsMenu is useful to toggle specific items in an already 
    // opened menu or update the title of a menu item.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (showProgress)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        WebViewLifecycle.onDestroy();
        super.onDestroy();
    }
    
    // Handles back key through webview
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. The activity handles the key only when that
        // history is empty.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }    

    // The onOptionsItemSelected() method is called whenever an item in your 
    // options menu is selected. You handle the action in this method.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId=item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				break;
        	default:
    			// Returns false only when neither ActionBarHelper nor the superclass handles the
    			// item. The helper is tried first.
    			if (!ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item))
    				handled = false;
        	break;			
	    }
	    return handled; 
    }
    
    // When the given activity is about to be paused
    @Override
    protected void onPause()
    {
        WebViewLifecycle.prePause();
        WebViewLifecycle.onPause();
        super.onPause();
        
        // calls onPause() to pause JS and all WebView timers. 
        invokeWebViewMethod("onPause");
        // Pairs with startSync in onResume. getInstance relies on createInstance having run in
        // onCreate.
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }
    
    // When the activity transitions into the resumed state it is brought 
    // back into the foreground.
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // calls onResume() to resume JS and all WebView timers.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        
        WebViewLifecycle.onResume(this);
    }
    
    // Preserve the WebView content when the app reloads from memory
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes WebView history into the bundle that onCreate passes to restoreState when the
        // activity is recreated.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    // The onStart() method is invoked when the activity is started. OnStart() is also called after
    // the user stops the activity, if they return to it without starting a new instance of the activity. 
    @Override
    protected void onStart()
    {
        super.onStart();
        WebViewLifecycle.onStart();
        // Get support action bar.
        getSupportActionBar();
    }
    
    //called when the activity is no longer in use and should be hidden.
    @Override
    protected void onStop()
    {
    	super.onStop();
    	WebViewLifecycle.onStop();
    }

    // Shows the refresh progress while a page loads and syncs cookies when it finishes
    private class Html20594ViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            hideRefreshProgress();
            pageLoaded = true;
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            showRefreshProgress();
            pageLoaded = false;
        }
    }

    // Asks before sharing the location and shows HTML5 fullscreen views
    private class Html20594ChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            new AlertDialog.Builder(Html20594.this)
                .setMessage(origin + " would like to use your current location.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
            if (!pageLoaded)
                showRefreshProgress();
        }

        @Override
        public void onHideCustomView()
        {
            if (customView == null)
                return;
            customView.setVisibility(View.GONE);
            ((ViewGroup) getWindow().getDecorView()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            customView = view;
            customView.setVisibility(View.VISIBLE);
            ((ViewGroup) getWindow().getDecorView()).addView(customView);
            customViewCallback = callback;
        }
    }

    // Hands download links to whichever app handles ACTION_VIEW
    private class Html20594DownloadListener implements DownloadListener {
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
