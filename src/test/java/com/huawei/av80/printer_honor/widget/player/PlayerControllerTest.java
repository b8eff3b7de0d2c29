/*
 * Robolectric tests that drive PlayerController.play with each of the three kinds of source and
 * check what the controller writes back into the source or hands to its listeners. The video tests
 * feed the player and metadata shadows with an empty file plus made-up entries. The image test
 * decodes a real JPEG with an EXIF orientation on another thread and waits on a queue. The live
 * test pushes one length-prefixed JPEG frame over a loopback socket. The file-based tests call
 * setContext before play; the live test plays without it, and every test ends with release.
 */
package com.huawei.av80.printer_honor.widget.player;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.huawei.av80.printer_honor.widget.player.source.ImageSource;
import com.huawei.av80.printer_honor.widget.player.source.LiveSource;
import com.huawei.av80.printer_honor.widget.player.source.VideoSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode runs real Bitmap compress and decode code, so the JPEG bytes and decoded
 * sizes the image and live tests check are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControllerTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own controller and
     * surface.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayerController controller = new PlayerController();
    /**
     * A surface over a SurfaceTexture gives play a target to draw on without any view on screen.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so what play set up is released.
        controller.release();
    }

    /**
     * Only the size of this bitmap is ever checked; the colour is opaque because JPEG stores no
     * alpha.
     */
    private static Bitmap picture(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }

    @Test
    public void videoPlaysOnTheSurfaceWithTheFilesRotationAndSize() throws Exception {
        File file = new File(app.getCacheDir(), "clip.mp4");
        // An empty but existing file is enough, because the shadows below supply all its metadata
        // and playback info, keyed by its path or Uri.
        new FileOutputStream(file).close();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // Without a MediaInfo for this data source the shadow player has nothing to prepare; 10000
        // is the duration in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<String> events = new ArrayList<>();
        // A one-element array lets the anonymous listener keep the control it gets, since a
        // captured local must be effectively final; onReady reads it back.
        PlaybackView.PlaybackControl[] control = new PlaybackView.PlaybackControl[1];
        VideoSource source = new VideoSource(file.getPath(), true, true, new PlaybackView.PlaybackListener() {
            @Override
            public void onSourceChanged(PlaybackView.PlaybackControl playbackControl) {
                control[0] = playbackControl;
                events.add("source");
            }

            @Override
            public void onReady() {
                events.add("ready, playing " + control[0].isPlaying());
            }

            @Override
            public void onStopped() {
                events.add("stopped");
            }
        }, null);
        controller.setContext(app);
        controller.play(source, surface, 0);
        // Runs the callbacks posted to the main looper, which is how onReady arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Reset is what makes the listener report onStopped, the last expected event.
        controller.reset();
        // The source fields take the metadata values as given: rotation 90, width 1280 and height
        // 720.
        assertEquals(Arrays.asList(90, 1280, 720), Arrays.asList(source.rotation, source.scaleX, source.scaleY));
        assertEquals(Arrays.asList("source", "ready, playing true", "stopped"), events);
    }

    @Test
    public void videoWithoutSizeEntriesPlaysAtItsSourceSize() throws Exception {
        File file = new File(app.getCacheDir(), "plain.mp4");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoSource source = new VideoSource(file.getPath(), true, true, null, null);
        controller.setContext(app);
        controller.play(source, surface, 0);
        // With no rotation or size entries the fields read 0, 1 and 1; the looper is never idled
        // here, so play itself sets them.
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(source.rotation, source.scaleX, source.scaleY));
    }

    @Test
    public void imageIsDecodedWithinTheTextureSizeAndItsExifRotation() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(400, 200).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The picture stays 400 by 200 pixels and only its EXIF tag says rotate by 90.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        BlockingQueue<DecodedImage> decoded = new ArrayBlockingQueue<>(1);
        ImageSource source = new ImageSource() {
        };
        source.type = 3;
        source.path = file.getPath();
        source.listener = (image, sourceId) -> decoded.add(image);
        controller.setContext(app);
        // The last argument bounds the decoded size: 400 by 200 scaled to fit 100 gives 100 by 50,
        // still landscape, because the 90 degrees go to source.rotation instead of into the
        // bitmap.
        controller.play(source, surface, 100);
        // Decoding ends on another thread; after 5 seconds without an image, poll gives null and
        // the test fails on .bitmap.
        Bitmap bitmap = decoded.poll(5, TimeUnit.SECONDS).bitmap;
        assertEquals(Arrays.asList(100, 50), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
        assertEquals(90, source.rotation);
    }

    @Test
    public void liveSourceShowsTheFramesOfItsLocalStream() throws Exception {
        int port;
        // Binding to port 0 picks a free loopback port, which is closed again so the live source
        // can listen on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        BlockingQueue<Bitmap> frames = new ArrayBlockingQueue<>(1);
        LiveSource source = new LiveSource() {
        };
        source.type = 2;
        source.port = port;
        // offer never blocks, so frames beyond the first are dropped once the queue holds one.
        source.player = frames::offer;
        controller.play(source, surface, 0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture(32, 24).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (Socket stream = new Socket(InetAddress.getLoopbackAddress(), port)) {
            stream.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(stream.getOutputStream());
            // Each frame is a 4-byte big-endian length followed by that many JPEG bytes.
            out.writeInt(jpeg.size());
            out.write(jpeg.toByteArray());
            out.flush();
            // The check sits inside the try, so the socket stays open until the frame has been
            // decoded and shown.
            assertEquals(32, frames.poll(5, TimeUnit.SECONDS).getWidth());
        }
    }
}
