/*
 * Tests how ArRecognitionListener handles a recognised video: it copies the file from the public
 * Movies folder into ar/Video under the app's external cache and reports the copy's path. setUp
 * writes the source clip.mp4 before each test. One test goes through the ar_scan screen and
 * HiARAPI; the others call onReco directly, with a callback that puts the reported path into a
 * one-place queue. Together they cover the first copy, reuse of an earlier copy, and a loss
 * signalled while the copy is still waiting for bytes.
 */
package com.huawei.av80.printer_honor.ui.ar.download;

import android.app.Application;
import android.os.Environment;

import com.hiar.sdk.HiARAPI;
import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.VideoChooseActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = VideoChooseActivityTest.Phone.class)
public class ArRecognitionListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
    private final File local = new File(app.getExternalCacheDir(), "ar/Video/clip.mp4");
    /**
     * Holds a single report; add throws IllegalStateException if a second arrives while the first
     * is still queued.
     */
    private final BlockingQueue<String> reported = new ArrayBlockingQueue<>(1);

    @Before
    public void setUp() throws Exception {
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), "frames".getBytes());
    }

    @Test
    public void arScanPlaysTheLocalCopyOfTheRecognisedVideo() throws Exception {
        AppStart.Run run = new AppStart.Run(false);
        try {
            run.launch().tap("ar_scan");
            HiARAPI.getInstance().recognize(video.getPath());
            // Polls up to 100 times at 20 ms, about two seconds, until a video plays.
            for (int i = 0; i < 100 && HiARAPI.getInstance().getPlayingVideo() == null; i++) {
                Thread.sleep(20);
            }
            // The played path is the copy in the cache, not the original in Movies.
            assertEquals(local.getPath(), HiARAPI.getInstance().getPlayingVideo());
            assertEquals("frames", new String(Files.readAllBytes(local.toPath())));
        } finally {
            // Runs in finally, so the scan is ended even when an assert above fails.
            HiARAPI.getInstance().finishScan();
            run.close();
        }
    }

    @Test
    public void aVideoCopiedBeforeIsNotCopiedAgain() throws Exception {
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "earlier".getBytes());
        // The callback's second argument is the reported path, and only that goes into the queue.
        new ArRecognitionListener(app.getExternalCacheDir().toString()).onReco(video.getPath(), (name, path) -> reported.add(path));
        assertEquals(local.getPath(), reported.poll(2, TimeUnit.SECONDS));
        // The earlier content is still there, so the existing copy was reported without being
        // overwritten.
        assertEquals("earlier", new String(Files.readAllBytes(local.toPath())));
    }

    @Test(timeout = 10000)
    public void aLossDuringTheCopyStopsTheReport() throws Exception {
        // a pipe as the video: the copy waits for its bytes until after the loss
        File pipe = new File(video.getParentFile(), "live.mp4");
        // mkfifo must exist on the host and exit with 0; reading the named pipe blocks until
        // something writes to it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ArRecognitionListener listener = new ArRecognitionListener(app.getExternalCacheDir().toString());
        listener.onReco(pipe.getPath(), (name, path) -> reported.add(path));
        listener.onLost(pipe.getPath());
        // Opening a pipe for writing blocks until a reader has it open, so this line proceeds only
        // once the listener's copy is reading, after onLost has already been called.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("frames".getBytes());
        }
        // No report comes within a second: the loss stops the report even though the bytes then
        // arrive.
        assertNull(reported.poll(1, TimeUnit.SECONDS));
        // The copy target is still created; only the report is held back.
        assertTrue(new File(app.getExternalCacheDir(), "ar/Video/live.mp4").isFile());
    }
}
