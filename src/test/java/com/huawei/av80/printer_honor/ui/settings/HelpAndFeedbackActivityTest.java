/*
 * Opens Help and feedback from Home's menu and checks the question list, and that tapping a title
 * opens and closes its answer.
 */
package com.huawei.av80.printer_honor.ui.settings;

import android.support.v7.widget.RecyclerView;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.class)
public class HelpAndFeedbackActivityTest {

    @Test
    public void showsTheQuestionsAndOpensAndClosesEach() {
        AppStart.Run run = new AppStart.Run(false);
        // The run is closed in finally, so a failed assertion still ends it.
        try {
            run.launch().tap("btn_more").tap("help_and_feedback");
            assertEquals(15, ((RecyclerView) run.views("recycleView").get(0)).getAdapter().getItemCount());
            // No answer text is shown until a title is tapped, and a second tap on the same title
            // hides it again.
            assertNull(run.text("content"));
            run.tap("title#1");
            assertTrue(run.text("content").contains("打开后盖"));
            run.tap("title#1");
            assertNull(run.text("content"));
        } finally {
            run.close();
        }
    }
}
