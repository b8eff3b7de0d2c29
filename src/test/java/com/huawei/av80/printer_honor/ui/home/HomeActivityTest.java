/*
 * Drives Home end to end through AppStart.Run, with an application that starts from saved
 * preferences: the guide and contract are already accepted and one job is left in the stored
 * queue. The first test reports a printer state and checks the status text, the battery icon and
 * the waiting-job text. It then taps each entry of Home in turn, going back between them, and
 * checks the screen or action each one leads to. The second test shrinks the reported free space
 * so that a card shows a message instead of opening.
 */
package com.huawei.av80.printer_honor.ui.home;

import android.widget.ImageView;

import com.hiar.sdk.HiARAPI;
import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.VideoChooseActivity;
import com.huawei.av80.printer_honor.ui.businesscard.edit.CardEditActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueActivity;
import com.huawei.av80.printer_honor.ui.settings.MyPrinterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home on a phone where the app may look for the printer by itself and one job waits from an
 * earlier run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeActivityTest.Waiting.class)
public class HomeActivityTest {

    /**
     * The prefs mark the guide as played and the contract as accepted, and store a PrintQueue
     * value holding one job with one image and mRemainNum 1, which is what makes Home's center
     * text report photos waiting.
     */
    public static class Waiting extends LaterStart.Granted {
        @Override
        protected String prefs() {
            return "{'ui.home.LaunchActivity': {'isPlayedBefore': true, 'isContractOK': true},"
                    + " 'com.huawei.av80.printer_honor': {'PrintQueue':"
                    + " '[{\"mImageList\": [{\"mPath\": \"/sdcard/a.jpg\", \"mIndex\": 1}], \"mType\": 0, \"mRemainNum\": 1}]'}}";
        }
    }

    private final AppStart.Run run = new AppStart.Run(false);

    @After
    public void end() {
        // ar_scan starts a scan in the HiARAPI singleton, so the scan is finished here before the
        // run is ended.
        HiARAPI.getInstance().finishScan();
        LaterStart.finish(run);
    }

    @Test
    public void showsThePrinterAndTheQueueAndOpensEachFlow() throws Exception {
        run.launch();
        // After this report and settle, Home shows the connected status and the battery_2 icon.
        AppStart.Phone.printer.tell(12672, 3, false);
        run.settle();
        assertEquals("打印机已连接", run.text("status_text"));
        assertEquals(R.drawable.battery_2, shadowOf(((ImageView) run.views("battery").get(0)).getDrawable()).getCreatedFromResId());
        // Only the tail is checked, because the leading number comes from the stored queue.
        assertTrue(run.text("center_text").endsWith("张照片等待打印，点击继续"));

        assertEquals(PrintQueueActivity.class, run.tap("status_text").top().getClass());
        // tap returns the run, so back and the next card can be chained; the gallery must open in
        // mode 0.
        assertEquals(AlbumGalleryActivity.class, run.tap("back").tap("album_print").top().getClass());
        assertEquals(0, run.top().getIntent().getIntExtra("ARG_GALLERY_MODE", -1));
        assertEquals(CardEditActivity.class, run.tap("back").tap("business_card_print").top().getClass());
        assertEquals(VideoChooseActivity.class, run.tap("back").tap("ar_print").top().getClass());
        run.tap("back").tap("ar_scan");
        assertTrue(HiARAPI.getInstance().isScanning());
        run.tap("btn_more").tap("buy_film");
        // buy_film opens no screen; the link it hands on is recorded in run.browsed.
        assertEquals("[https://store.example/product/film.html]", run.browsed.toString());
        assertEquals(MyPrinterActivity.class, run.tap("btn_more").tap("my_printer").top().getClass());
    }

    @Test
    public void withTooLittleSpaceACardOnlyTellsSo() {
        run.launch();
        // Registers 1024 blocks as total, free and available for the external cache dir, too
        // little for a card to proceed, so Home stays on top and shows the M047_00 dialog.
        ShadowStatFs.registerStats(run.app.getExternalCacheDir(), 1024, 1024, 1024);
        run.tap("album_print");
        assertEquals(HomeActivity.class, run.top().getClass());
        assertEquals(run.app.getString(R.string.M047_00), run.text("dialog_common_message"));
    }
}
