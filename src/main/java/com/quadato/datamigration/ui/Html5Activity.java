/*
 * Shows a web page named by a string resource in an HtmlWebView that is created in code and added
 * to a FrameLayout. The back key walks the page history before it closes the activity, and
 * onDestroy tears the web view down fully.
 */
package com.quadato.datamigration.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Html5Activity extends MigrationBaseActivity {
    private FrameLayout container;
    private HtmlWebView webView;
    private long lastBackTime;
    private flyme.support.v7.app.ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492905);
        configureActionBar();
        container = (FrameLayout) findViewById(2131297329);
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Created with the application context rather than the activity, and sized to fill the
        // container.
        webView = new HtmlWebView(getApplicationContext());
        webView.setLayoutParams(params);
        container.addView(webView);
        webView.setWebChromeClient(new ProgressChromeClient());
        //加载一个url
        webView.loadUrl(getResources().getString(2131821344));
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads a blank page and clears the history, then detaches the view from its parent
            // before calling destroy.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            // Set to null so later calls can see the view is gone.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
//捕获后退按钮事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果可以返回,则返回上一个网页
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                this.finish();
            }
            //记录按下返回键的时间
            lastBackTime = System.currentTimeMillis();
            // Consumes the back key in both cases, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only forwards progress changes to the parent client.
     */
    class ProgressChromeClient extends HtmlWebView.HtmlChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    protected void configureActionBar() {
        actionBar = getSupportActionBar();
        // getSupportActionBar can return null, for example under a theme without an action bar.
        if (actionBar != null) {
            actionBar.l();
        }
    }
}
