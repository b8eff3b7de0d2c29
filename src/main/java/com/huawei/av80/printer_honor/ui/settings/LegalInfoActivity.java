/*
 * Offers three legal entries. Tapping one opens LegalStatementActivity with a url extra pointing
 * to a bundled asset page and a localized title, then plays the forward animation, while Back
 * plays the exit animation. Unlike the other settings screens, it extends AppCompatActivity
 * directly.
 */
package com.huawei.av80.printer_honor.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.ui.home.LegalStatementActivity;

public class LegalInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_info);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Each row sends the same two extras, url and title, to LegalStatementActivity; unknown ids do
     * nothing.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.third_party_license:
                intent = new Intent(this, LegalStatementActivity.class);
                intent.putExtra("url", "file:///android_asset/Android_Open_Source_Software_Notice.htm");
                intent.putExtra("title", getString(R.string.L01006_03));
                startActivity(intent);
                // The transition is set right after startActivity so it animates this launch.
                ActivityTransitions.applyTransition(this);
                break;
            case R.id.privacy_statement:
                intent = new Intent(this, LegalStatementActivity.class);
                intent.putExtra("url", "file:///android_asset/LegalInformation.htm");
                intent.putExtra("title", getString(R.string.P01002_00));
                startActivity(intent);
                ActivityTransitions.applyTransition(this);
                break;
            case R.id.user_protocol:
                intent = new Intent(this, LegalStatementActivity.class);
                intent.putExtra("url", "file:///android_asset/UserContract.htm");
                intent.putExtra("title", getString(R.string.A01002_00));
                startActivity(intent);
                ActivityTransitions.applyTransition(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the exit animation applies to the closing activity.
        ActivityTransitions.applyExitTransition(this);
    }
}
