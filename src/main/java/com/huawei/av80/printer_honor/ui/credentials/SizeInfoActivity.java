/*
 * Shows a bundled HTML page about photo sizes in a WebView under a toolbar whose navigation button
 * goes back with the app's exit transition.
 */
package com.huawei.av80.printer_honor.ui.credentials;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.util.ActivityTransitions;

public class SizeInfoActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_info);
        setupWebView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.applyExitTransition(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    private void setupWebView() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // The navigation button goes through onBackPressed so it gets the same exit transition as
        // the system back key.
        toolbar.setNavigationOnClickListener(v -> SizeInfoActivity.this.onBackPressed());


        WebView webView = findViewById(R.id.sizeReferContent);
        webView.loadUrl("file:///android_asset/passport_info.html");

        // These settings turn off JavaScript, file, content and geolocation access for this view.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setAllowContentAccess(false);
    }

}
