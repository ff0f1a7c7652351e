/*
 * Screen that loads the URL from the "url" intent extra in a WebView with JavaScript and DOM
 * storage enabled. The Chrome client drives a progress bar and replaces the screen title with each
 * page's title. Back navigates the web history before leaving, and the WebView is destroyed with
 * the activity.
 */
package com.fenvitro.beework.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

/**
 * 显示网页，地址由 extra "url" 传入，标题取网页标题
 */
public class WebviewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        isShowBack(true);
        // The title stays blank until the page reports its own.
        setTitle("");

        progressBar = (ProgressBar) findViewById(R.id.activity_webview_progress);
        webView = (WebView) findViewById(R.id.activity_webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 页面内的链接仍在本界面打开
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows while loading and hides at 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    // 网页可后退时先后退
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, so it goes away together with the
        // screen.
        webView.destroy();
        super.onDestroy();
    }
}
