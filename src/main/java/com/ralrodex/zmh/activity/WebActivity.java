/*
 * Shows a page in an in-app WebView. The URL and header title come from the launching intent's
 * WebUrlKey and WebTitleKey extras, as LoginClickListener sets them. Zoom, JavaScript and
 * wide-viewport overview layout are enabled before loading. Both web clients are built with this
 * activity, and refreshWebViewVisibility shows or hides the view by network state.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.view.HeaderView;

import app.util.AppUtils;

public class WebActivity extends BaseActivity {
    private WebView webView;
    /**
     * Unlike webView it is not private, so other classes in the package can show or hide it.
     */
    ProgressBar progressBar;
    private WebChromeClient chromeClient = new IgnoreTitleChromeClient(this);
    private WebViewClient webViewClient = new WebViewClientImpl(this);

    /**
     * Keeps the web view shown only while the network is available. Hiding it also hides the progress
     * bar. Each branch acts only on a real state change.
     */
    final void refreshWebViewVisibility() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (this.webView.getVisibility() == View.GONE) {
                this.webView.setVisibility(View.VISIBLE);
            }
        }
        else if (this.webView.getVisibility() == View.VISIBLE) {
            this.webView.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
        }
    }

    public void initWebView() {
        HeaderView headerView = findViewById(R.id.headerView);

        // getExtras is used unguarded, so the activity needs at least one extra. Without WebUrlKey
        // both strings stay empty and an empty URL is loaded.
        Bundle bundle = getIntent().getExtras();
        String url = "";
        String title = "";
        if (bundle.containsKey("WebUrlKey")) {
            url = bundle.getString("WebUrlKey");
            // The title is read only when the URL key is present.
            title = bundle.getString("WebTitleKey");
        }

        headerView.setupBackButton();
        headerView.setTitle(title);

        this.webView = findViewById(R.id.webview);
        this.progressBar = findViewById(R.id.webview_progress_bar);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setWebViewClient(this.webViewClient);
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.onDestroy();
    }
}
