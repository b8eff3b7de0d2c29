/*
 * Walks from Home's menu to About. The first test checks the version text and the privacy
 * statement page. The second withdraws consent, then checks that a fresh run asks for the contract
 * again and clears the withdrawal once the contract is accepted.
 */
package com.huawei.av80.printer_honor.ui.settings;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.ui.home.LegalStatementActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.class)
public class AboutActivityTest {

    /**
     * Not final, because the second test replaces it with a new run after closing the first.
     */
    private AppStart.Run run = new AppStart.Run(false);

    @After
    public void end() {
        run.close();
    }

    @Test
    public void showsTheVersionAndOpensTheLegalPages() {
        run.launch().tap("btn_more").tap("about");
        assertEquals("版本 1.0.0.134", run.text("version"));
        // legal_info leads to a list where privacy_statement opens LegalStatementActivity, which
        // loads a bundled asset page into its WebView.
        run.tap("legal_info").tap("privacy_statement");
        assertEquals(LegalStatementActivity.class, run.top().getClass());
        assertEquals("file:///android_asset/LegalInformation.htm", shadowOf((WebView) run.views("webview").get(0)).getLastLoadedUrl());
        assertEquals("隐私声明", ((Toolbar) run.views("my_toolbar").get(0)).getTitle());
    }

    @Test
    public void withdrawingConsentEndsTheAppAndTheNextStartAsksForTheContractAgain() {
        run.launch().tap("btn_more").tap("about").tap("copyright/2").tap("app_contract_agree");
        assertTrue(run.ended);
        assertTrue(run.app.getSharedPreferences("com.huawei.av80.printer_honor", 0).getBoolean("isUserDenied", false));
        // The ended run is closed before a new run starts from the same stored preferences.
        run.close();
        run = new AppStart.Run(false);
        assertEquals(ContractActivity.class, run.launch().top().getClass());
        run.tap("app_contract_agree");
        assertEquals(HomeActivity.class, run.top().getClass());
        // Accepting again reaches Home with the consent dialog showing once, and the isUserDenied
        // key is removed rather than set to false.
        assertEquals(1, run.views("dialog_launch_checkbox").size());
        assertFalse(run.app.getSharedPreferences("com.huawei.av80.printer_honor", 0).contains("isUserDenied"));
    }
}
