/*
 * Launches the app under LaterStart as if from the launcher and checks that HomeActivity is on top
 * and alone on the run's stack. The run is closed in finally, so a failed assertion still tears it
 * down.
 */
package com.huawei.av80.printer_honor.ui.home;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * A later start: the guide was seen and the contract agreed to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.class)
public class AppStartTest {

    @Test
    public void startsFromTheLauncherAndReachesHome() {
        AppStart.Run run = new AppStart.Run(false);
        try {
            run.launch();
            assertEquals(HomeActivity.class, run.top().getClass());
            assertEquals(1, run.stack.size());
        } finally {
            run.close();
        }
    }
}
