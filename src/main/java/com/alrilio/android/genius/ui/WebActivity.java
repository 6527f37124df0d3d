/*
 * Shows a web page in a WebView, taking the URL from the intent data, the action bar title from
 * EXTRA_TITLE and optionally forcing landscape. Before loading, it stores the cookie string from
 * GeniusApi.getRecentSessionCookie for the URL's host so the page request carries it. The
 * WebViewClient turns the base class progress indicator on when a page starts and off when it
 * finishes, and Back steps through the WebView history before leaving the activity.
 */
package com.alrilio.android.genius.ui;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.client.GeniusApi;

public class WebActivity extends GeniusActivity {

    private static final String SERVICE_CLIENT_TAG = "web";

    /**
     * String extra that represents the title to display in the ActionBar.
     */
    public static final String EXTRA_TITLE = "com.alrilio.android.genius.extra.title";

    /**
     * Boolean extra to specify that this Activity requires the content be viewed in Landscape mode.
     */
    public static final String EXTRA_REQUEST_LANDSCAPE = "com.alrilio.android.genius.extra.landscape";

    private String mTitle;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without the extra the default false keeps the normal orientation.
        if (getIntent().getBooleanExtra(EXTRA_REQUEST_LANDSCAPE, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        getSupportActionBar().setTitle(mTitle);

        mWebView = (WebView) findViewById(R.id.web_webview);
        CookieSyncManager.createInstance(this);
        // The cookie is stored under the host of the intent data, so the intent must carry a URL;
        // the same data is read again for loadUrl.
        CookieManager.getInstance().setCookie(getIntent().getData().getHost(), GeniusApi.getRecentSessionCookie(this));

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Overview mode with a wide viewport fits wide pages to the screen at first, FAR zoom
        // starts zoomed out, and the built-in controls let the user zoom in.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // A WebChromeClient lets page JavaScript dialogs such as alert be shown.
        mWebView.setWebChromeClient(new WebChromeClient());
        // Supplying a WebViewClient keeps link navigation inside this WebView instead of handing
        // it to a browser app.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.v("GTG", "Loading url: " + url);
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showProgress(false);
            }

        });

        mWebView.loadUrl(getIntent().getData().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.alrilio.android.genius.ui.GeniusActivity#getServiceClientTag()
     */
    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first; only when there is no earlier page does the key reach
        // the default handling, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
