/*
 * Checks the first-run path from LaunchActivity through the guide, the contract and the consent
 * dialog to Home, and what happens when the guide was seen but consent was never stored.
 */
package com.huawei.av80.printer_honor.ui.home;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.ui.settings.ContractActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Phone.class)
public class LaunchActivityTest {

    /**
     * Marks only the guide as played; with no contract flag stored, the app still asks for the
     * contract.
     */
    public static class GuideSeen extends AppStart.Phone {
        @Override
        protected String prefs() {
            return "{'ui.home.LaunchActivity': {'isPlayedBefore': true}}";
        }
    }

    private final AppStart.Run run = new AppStart.Run(false);

    @After
    public void end() {
        run.close();
    }

    @Test
    public void firstRunShowsTheGuideTheContractAndTheConsentDialogThenHome() {
        // Three next_step taps page through the guide to the contract.
        run.launch().tap("next_step").tap("next_step").tap("next_step");
        assertEquals(ContractActivity.class, run.top().getClass());
        run.tap("app_contract_agree").tap("dialog_launch_checkbox").tap("dialog_launch_ok");
        // Ticking the checkbox in the consent dialog is stored as isCheckBoxChecked in the prefs
        // named after the package.
        assertTrue(run.app.getSharedPreferences(run.app.getPackageName(), 0).getBoolean("isCheckBoxChecked", false));
        run.tap("btn_start_now");
        assertEquals(HomeActivity.class, run.top().getClass());
        // Home is the only activity left, so the guide and contract screens have finished.
        assertEquals(1, run.stack.size());
    }

    @Test
    @Config(application = GuideSeen.class)
    public void withoutConsentTheContractComesAgainAndDecliningEndsTheApp() {
        run.launch();
        assertEquals(ContractActivity.class, run.top().getClass());
        // Declining the contract ends the app, which run.ended records.
        run.tap("app_contract_cancel");
        assertTrue(run.ended);
    }
}
