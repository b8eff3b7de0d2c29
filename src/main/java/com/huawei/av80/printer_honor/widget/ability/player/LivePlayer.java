/*
 * init or setPort opens a server socket on the loopback address and starts a receiver thread. The
 * thread accepts one sender at a time, reads frames until that sender's stream ends, then waits
 * for the next sender. Each decoded frame is drawn on the surface, fitted as config says, and then
 * passed to the player handle on the same thread. stop closes the socket, which ends the loop;
 * setPort calls stop first, so at most one socket and one thread are live.
 */
package com.huawei.av80.printer_honor.widget.ability.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

import com.huawei.av80.printer_honor.widget.ability.ability.PlayerHandle;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Shows a live stream on a Surface. The stream comes in on a local TCP port as JPEG frames, each
 * after its length as a 4-byte big-endian int; each frame is drawn scaled to the surface and
 * handed to the player handle.
 */
public class LivePlayer {

    /**
     * How frames are fitted to the surface.
     */
    public static class Config {
        /**
         * True keeps the frame's aspect ratio (fit inside, centred); false stretches it.
         */
        public boolean keepAspect = true;
    }

    private Surface surface;
    /**
     * Used only for scaling. A value of 0 or less falls back to the decoded bitmap's own size.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * -1 means no port yet, so the first setPort never matches the early-return check.
     */
    private int port = -1;
    private Config config = new Config();
    /**
     * Volatile because the caller's thread sets it while the receiver thread reads it.
     */
    private volatile PlayerHandle player;
    private ServerSocket serverSocket;
    /**
     * Null when not listening, including after a failed bind, so setPort with the same port tries
     * again.
     */
    private Thread receiver;

    /**
     * frameWidth and frameHeight are the size of the stream's frames.
     */
    public void init(Surface surface, int frameWidth, int frameHeight, int port) {
        this.surface = surface;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        setPort(port);
    }

    public void applyConfig(Config config) {
        if (config != null) {
            this.config = config;
        }
    }

    /**
     * Listens on port from now on; the same port again changes nothing.
     */
    public void setPort(int port) {
        // The same port with a live receiver keeps the current socket and thread; any other case
        // rebinds.
        if (port == this.port && receiver != null) {
            return;
        }
        stop();
        this.port = port;
        try {
            // Bound to loopback only, so only processes on this device can connect. The backlog of
            // 1 queues at most one waiting sender.
            serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            e.printStackTrace();
            // When binding fails no thread is started, and receiver stays null.
            return;
        }
        // The thread keeps its own socket reference, so replacing the field later does not
        // redirect it. It ends when its own socket is closed.
        final ServerSocket socket = serverSocket;
        receiver = new Thread(() -> receive(socket), "LivePlayer");
        receiver.start();
    }

    public void setPlayer(PlayerHandle player, int frameWidth, int frameHeight) {
        this.player = player;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
        if (receiver != null) {
            // A blocked accept does not react to interrupt; closing the socket above is what makes
            // accept throw and ends the loop.
            receiver.interrupt();
            receiver = null;
        }
    }

    private void receive(ServerSocket socket) {
        // Runs once per sender: when a stream ends, it goes back to accept unless the socket has
        // been closed.
        while (!socket.isClosed()) {
            try (Socket client = socket.accept();
                 DataInputStream in = new DataInputStream(client.getInputStream())) {
                while (true) {
                    // readInt reads 4 bytes as a big-endian int: for example, bytes 00 00 1F 40
                    // give a frame of 8000 bytes.
                    byte[] data = new byte[in.readInt()];
                    // Blocks until the whole frame has arrived. An end of stream part way through
                    // throws EOFException, which ends this sender.
                    in.readFully(data);
                    Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that do not decode to an image are skipped, and the stream goes on
                    // with the next length.
                    if (frame != null) {
                        showFrame(frame);
                    }
                }
            } catch (IOException e) {
                // The sender closed the stream, or stop closed the socket.
            }
        }
    }

    private void showFrame(Bitmap frame) {
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            int width = frameWidth > 0 ? frameWidth : frame.getWidth();
            int height = frameHeight > 0 ? frameHeight : frame.getHeight();
            Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (config.keepAspect) {
                // For example, a 1080x1920 canvas and a 640x480 frame: scale = min(1.6875, 4.0) =
                // 1.6875, so w = 1080 and h = 810, and dst = (0, 555, 1080, 1365), with black bars
                // above and below.
                float scale = Math.min((float) canvas.getWidth() / width, (float) canvas.getHeight() / height);
                int w = (int) (width * scale);
                int h = (int) (height * scale);
                dst.set((canvas.getWidth() - w) / 2, (canvas.getHeight() - h) / 2, (canvas.getWidth() + w) / 2, (canvas.getHeight() + h) / 2);
            }
            // A null source rect draws the whole bitmap scaled into dst. Without keepAspect, dst
            // is the full canvas, so the frame is stretched.
            canvas.drawBitmap(frame, null, dst, null);
            surface.unlockCanvasAndPost(canvas);
        }
        // Copied once from the volatile field, so a concurrent setPlayer(null) cannot null it
        // between the check and the call.
        PlayerHandle handle = player;
        if (handle != null) {
            handle.onFrame(frame);
        }
    }
}
