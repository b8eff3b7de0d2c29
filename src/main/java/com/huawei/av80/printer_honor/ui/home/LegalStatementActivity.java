/*
 * Shows the page at the intent's "url" extra in a WebView under a toolbar titled from the "title"
 * extra, and applies the exit transition when the user leaves by back or by the toolbar.
 */
package com.huawei.av80.printer_honor.ui.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.util.ActivityTransitions;

/**
 * 免责声明和协议页面
 */
public class LegalStatementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_statement);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(url);
        // JavaScript, file and content access, and geolocation are all switched off for this view.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setAllowContentAccess(false);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(title);
        // The navigation icon goes through onBackPressed, so it gets the same exit transition as
        // the back key.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit transition is applied after the default back handling has run.
        ActivityTransitions.applyExitTransition(this);
    }
}
