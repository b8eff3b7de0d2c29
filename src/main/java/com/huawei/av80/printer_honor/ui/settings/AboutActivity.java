package com.huawei.av80.printer_honor.ui.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.LinkTextBuilder;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.home.LegalStatementActivity;
import com.huawei.av80.printer_honor.widget.LaunchDialog;

public class AboutActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if need to exit
        Bundle bundle = getIntent().getExtras();
        // finish() only marks the activity to close and does not return, so the layout and views
        // below are still set up for an EXIT launch.
        if (bundle != null && bundle.getBoolean("EXIT", false)) {
            finish();
        }

        setContentView(R.layout.activity_about);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        String strVersion;
        // In a beta build the version line gets an extra suffix after the same base number.
        if (DisplayUtils.isBeta) {
            strVersion = getString(R.string.A01004_02) + "1.0.0.134 (10.024.00) Beta";
        } else {
            strVersion = getString(R.string.A01004_02) + "1.0.0.134";
        }
        ((TextView) findViewById(R.id.version)).setText(strVersion);
        ((TextView) findViewById(R.id.copyright)).setText(buildCopyrightText());
        ((TextView) findViewById(R.id.copyright)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super.onBackPressed has finished the activity, so it
        // applies to this close.
        ActivityTransitions.applyExitTransition(this);
    }

    public void onClick(View view) {
        Intent intent;
        ClipboardManager cm;
        ClipData mClipData;

        // Dispatches on the tapped view's id; ids not listed fall through and do nothing.
        switch (view.getId()) {
            case R.id.phone_call:
                cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null, in which case the copy is skipped. Otherwise a
                // fixed number is placed on the clipboard as plain text under the label "label";
                // nothing is dialed.
                if (cm != null) {
                    mClipData = ClipData.newPlainText("label", "4000000000");
                    cm.setPrimaryClip(mClipData);
                }
                break;
            case R.id.flower_forum:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://forum.example/"));
                startActivity(intent);
                break;
            case R.id.legal_info:
                startActivity(new Intent(this, LegalInfoActivity.class));
                ActivityTransitions.applyTransition(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9992 is the request code the contract link uses. Cancel in ContractActivity finishes
        // without setResult, giving RESULT_CANCELED, so nothing happens then.
        if (requestCode == 9992 && resultCode == RESULT_OK) {
            revokeUserConsent();
            // revokeUserConsent has already removed isCheckBoxChecked, and apply() updates the
            // in-memory preferences at once, so this read returns the false default.
            new LaunchDialog.Builder(this)
                    .setChecked(getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("isCheckBoxChecked", false), null)
                    .setShowHyperText(false).create().show(getSupportFragmentManager(), "dialog");

            finishAffinity();
            Handler handler = new Handler();
            // The Handler is created on the main thread that delivers onActivityResult, so
            // System.exit runs there 300 ms after the task's activities were asked to finish.
            handler.postDelayed(() -> System.exit(0), 300L);
        }
    }

    private CharSequence buildCopyrightText() {
        // The listener receives the key of the tapped link; keys other than the three handled ones
        // are ignored.
        return LinkTextBuilder.with(this)
                .append(R.string.bbbbbbb).appendLineBreaks(1)
                .append(R.string.aaaaaaa).appendLineBreaks(1)
                .append(R.string.A01004_04)
                .setOnLinkClickListener(key -> {
                    switch (key) {
                        case "aaa": {
                            Intent intent = new Intent(this, LegalStatementActivity.class);
                            intent.putExtra("url", "file:///android_asset/Android_Open_Source_Software_Notice.htm");
                            intent.putExtra("title", getString(R.string.L01006_03));
                            startActivity(intent);
                            break;
                        }
                        case "bbb": {
                            Intent intent = new Intent(this, LegalStatementActivity.class);
                            intent.putExtra("url", "file:///android_asset/UserContract.htm");
                            intent.putExtra("title", getString(R.string.A01002_00));
                            startActivity(intent);
                            break;
                        }
                        case "ccc": {
                            Intent intent = new Intent(this, ContractActivity.class);
                            // ContractActivity compares this string with
                            // AboutActivity.class.getName() to choose its agree text and cancel
                            // behaviour.
                            intent.putExtra("source", getPackageName() + "." + getLocalClassName());
                            startActivityForResult(intent, 9992);
                            break;
                        }
                        default:
                            break;
                    }
                })
                .build();
    }

    /**
     * Marks the user as having refused and drops the checkbox state. Both writes use apply(), so
     * they are visible in memory immediately and reach disk in the background.
     */
    private void revokeUserConsent() {
        getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE)
                .edit().putBoolean("isUserDenied", true).apply();
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit().remove("isCheckBoxChecked").apply();
    }
}
