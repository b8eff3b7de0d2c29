/*
 * Checks the warning texts Home shows, with LaterStart.Granted as the application. Before each
 * test the app is launched and the test waits until Home's status_text reads S02002_01, and after
 * each test the run is finished. Each warning is sent through AppStart.Phone.printer.tell and read
 * back from center_text once the run settles.
 */
package com.huawei.av80.printer_honor.ui.home;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The printer's warnings on Home, the printer connected by itself at the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.Granted.class)
public class ErrorCodeMonitorTest {

    /**
     * There is one run per test instance; it is launched in start and finished in end.
     */
    private final AppStart.Run run = new AppStart.Run(false);

    @Before
    public void start() {
        run.launch();
        // the printer's warnings count once Home shows it connected
        LaterStart.until(30, () -> run.app.getString(R.string.S02002_01).equals(run.text("status_text")));
    }

    @After
    public void end() {
        LaterStart.finish(run);
    }

    private String warn(int code) throws Exception {
        // The second value is 0 for 12768 and otherwise 12669 minus the code, so 12689 sends -20
        // and 12696 sends -27.
        AppStart.Phone.printer.tell(code, code == 12768 ? 0 : 12669 - code);
        return run.settle().text("center_text");
    }

    @Test
    public void aWarningShowsItsDialogAndCentreTextUntilTheMessageClearsIt() throws Exception {
        assertEquals(run.app.getString(R.string.home_error1), warn(12689));
        assertEquals(run.app.getString(R.string.M022_00), run.text("dialog_common_message"));
        // Code 12768 takes the dialog away, so its message view is no longer found.
        warn(12768);
        assertNull(run.text("dialog_common_message"));
    }

    @Test
    public void eachWarningHasItsOwnText() throws Exception {
        assertEquals(run.app.getString(R.string.home_error6), warn(12690));
        assertEquals(run.app.getString(R.string.home_error2), warn(12692));
        assertEquals(run.app.getString(R.string.home_error7), warn(12695));
        assertEquals(run.app.getString(R.string.home_error9), warn(12696));
    }
}
