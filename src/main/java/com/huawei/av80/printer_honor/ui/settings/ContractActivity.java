/*
 * Shows the contract text with a link to the user contract page, plus agree and cancel buttons,
 * which are the only ways to leave because Back is swallowed. The source extra is read before the
 * views are built and decides the behaviour. When it names AboutActivity, cancel just finishes
 * with no result; otherwise cancel closes the task and ends the process. Agree always returns
 * RESULT_OK, with a slide-out animation only when the source is HomeActivity.
 */
package com.huawei.av80.printer_honor.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.LinkTextBuilder;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.ui.home.LegalStatementActivity;

public class ContractActivity extends BaseActivity {

    private boolean contractAccepted = false;
    /**
     * Kept non-null by readSource so the equals checks in initViews never meet null.
     */
    private String source = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract);

        // The flag is read from a preference file named after this activity's local class name and
        // defaults to false.
        contractAccepted = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE).getBoolean("isContractOK", false);

        // readSource must run first because initViews branches on source.
        readSource();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the status and navigation bars are hidden again each time the
        // screen returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Left empty so the Back key cannot dismiss the contract without a choice.
     */
    @Override
    public void onBackPressed() {
    }

    private void initViews() {
        ((TextView) findViewById(R.id.app_contract_content)).setText(buildContractText());
        ((TextView) findViewById(R.id.app_contract_content)).setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.app_contract_agree).setOnClickListener((v) -> {
            // setResult comes before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
            // overridePendingTransition after finish sets the closing animation; 0 means the
            // revealed screen gets no enter animation.
            if (source.equals(HomeActivity.class.getName())) {
                overridePendingTransition(0, R.anim.contract_out_left);
            } else {
                overridePendingTransition(0, R.anim.contract_stay);
            }
        });
        if (source.equals(AboutActivity.class.getName())) {
            ((TextView) findViewById(R.id.app_contract_agree)).setText(R.string.gygygygyg);
            // Finishing without setResult returns RESULT_CANCELED, which AboutActivity ignores.
            findViewById(R.id.app_contract_cancel).setOnClickListener((v) -> finish());
        } else {
            ((TextView) findViewById(R.id.app_contract_agree)).setText(R.string.S01001_04);
            findViewById(R.id.app_contract_cancel).setOnClickListener((v) -> {
                // Declining from any other source finishes this activity and those below it with
                // the same affinity, then kills the process.
                finishAffinity();
                System.exit(0);
            });
        }
    }


    private CharSequence buildContractText() {
        return LinkTextBuilder.with(this)
                .append(R.string.content_6)
                .setOnLinkClickListener(key -> {
                    switch (key) {
                        case "aaa": {
                            Intent intent = new Intent(this, LegalStatementActivity.class);
                            intent.putExtra("url", "file:///android_asset/UserContract.htm");
                            intent.putExtra("title", getString(R.string.A01002_00));
                            startActivity(intent);
                            break;
                        }
                        default:
                            break;
                    }
                })
                .build();
    }

    private void readSource() {
        source = getIntent().getStringExtra("source");
        if (source == null) {
            source = "";
        }
    }
}
