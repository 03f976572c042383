package com.quadato.datamigration.ui;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadato.datamigration.util.MzLog;

/**
 * WebView for the app's web pages: JavaScript and DOM storage on, pages and their links open
 * inside the view.
 */
public class HtmlWebView extends WebView {
    private static final String TAG = "HtmlWebView";

    public HtmlWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new HtmlChromeClient());
    }

    /**
     * Chrome client that logs the loading progress of the page.
     */
    public static class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            MzLog.debugWithTag(TAG, "onProgressChanged " + newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
