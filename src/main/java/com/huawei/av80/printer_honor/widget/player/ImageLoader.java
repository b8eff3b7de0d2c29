/*
 * Decodes images on a worker thread and reports only the most recent request. enqueue packs a
 * MediaSource into a Message (arg1 the source hash, arg2 the texture limit, obj the path),
 * remembers it as lastMessage and queues it. DecodeWorker polls the messages and drops any that is
 * not lastMessage. It decodes the rest to a bitmap scaled under the limit and hands it to the
 * listener with the source hash. startWorker must run before anything is decoded, and stopWorker
 * pauses, interrupts and discards the worker along with any queued requests.
 */
package com.huawei.av80.printer_honor.widget.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import com.huawei.av80.printer_honor.widget.ability.AppLog;
import com.huawei.av80.printer_honor.widget.player.source.MediaSource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes queued images on a background thread and reports them to a listener.
 */
public class ImageLoader extends Thread {

    private static final String TAG = ImageLoader.class.getSimpleName();
    private Context context;

    /**
     * Holds at most 90 pending requests; put in enqueue blocks the caller while the queue is full.
     */
    private BlockingQueue<Message> queue = new ArrayBlockingQueue<>(90);
    private DecodeWorker decodeWorker;
    private ImageListener listener = null;
    /**
     * Written by the caller's thread in enqueue and read by the worker to tell the newest request
     * from stale ones.
     */
    private Message lastMessage;

    private static void log(String msg, int level) {
        AppLog.log(TAG, msg, level);
    }

    public ImageLoader(Context context) {
        this.context = context;
    }

    void setListener(ImageListener listener) {
        this.listener = listener;
    }

    void startWorker() {
        decodeWorker = new DecodeWorker();
        decodeWorker.start();
    }

    /**
     * A source without a path is only logged: nothing is queued, and lastMessage keeps its earlier
     * value.
     */
    void enqueue(MediaSource imageSource, int textureMaxSize) {
        if (imageSource.path != null) {
            Message message = new Message();
            message.arg1 = imageSource.hashCode();
            message.arg2 = textureMaxSize;
            message.obj = imageSource.path;
            lastMessage = message;
            try {
                queue.put(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            log("360 Player can't updateFrame ", 0);
        }
    }

    /**
     * Does nothing if no worker is running. The worker is paused before the interrupt so it takes
     * no further message, and queued requests are discarded. A later startWorker creates a new
     * thread.
     */
    public void stopWorker() {
        if (decodeWorker != null) {
            decodeWorker.pause();
            decodeWorker.interrupt();
            decodeWorker = null;
            queue.clear();
        }
    }

    private DecodedImage decodeImage(String imagePath, int maxTextureSize) {
        long startTime = System.currentTimeMillis();
        if (imagePath == null) {
            throw new IllegalStateException();
        }
        // A path that parses as a positive integer is decoded as an app resource id. Any other
        // path, including one that fails to parse and keeps -1, is read as a file.
        int imageId = -1;
        try {
            imageId = Integer.parseInt(imagePath);
        } catch (NumberFormatException e) {
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, so the sample size
        // can be chosen before any pixels are allocated.
        bitmapOptions.inJustDecodeBounds = true;
        if (imageId > 0) {
            BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(imagePath), bitmapOptions);
        } else {
            BitmapFactory.decodeFile(imagePath, bitmapOptions);
        }
        // Double the sample size until the image fits the texture limit and 65536 pixels per side
        int sampleSize = 1;
        while (maxTextureSize < bitmapOptions.outHeight / sampleSize
                || maxTextureSize < bitmapOptions.outWidth / sampleSize
                || 65536 < bitmapOptions.outHeight / sampleSize
                || 65536 < bitmapOptions.outWidth / sampleSize) {
            sampleSize *= 2;
        }
        // Example: a 4000 by 3000 image with a limit of 2048 fails at 1 (4000 > 2048) and fits at
        // 2 (2000 by 1500), so it is decoded at half size.
        bitmapOptions.inSampleSize = sampleSize;
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        if (imageId > 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(imagePath), bitmapOptions);
        } else {
            bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);
        }
        if (bitmap != null) {
            log(" loadImage sampleSize: " + sampleSize + " , BitmapHeight: " + bitmap.getHeight() + " , BitmapWidth: " + bitmap.getWidth()
                    + " , MaxTextureSize: " + maxTextureSize + " , CostTime: " + (System.currentTimeMillis() - startTime), Log.DEBUG);
        }
        // A failed decode still returns a DecodedImage, holding a null bitmap.
        return new DecodedImage(bitmap, 0, false);
    }

    private class DecodeWorker extends Thread {

        private boolean paused = false;

        @Override
        public void run() {
            while (!Thread.interrupted()) {
                // While paused or with nothing queued, the loop goes round again at once and
                // checks the interrupt flag each time.
                if (!paused && !queue.isEmpty()) {
                    try {
                        Message message = queue.poll(50, TimeUnit.MICROSECONDS);
                        // Message does not override equals, so this is an identity check. Stale
                        // requests are polled and dropped, and nothing is decoded while no
                        // listener is set. The listener is read once, as release may clear it
                        // meanwhile.
                        ImageListener imageListener = listener;
                        if (imageListener != null && message.equals(lastMessage)) {
                            imageListener.onImageDecoded(decodeImage((String) message.obj, message.arg2), message.arg1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The poll cleared the flag; set it again so the interrupt of stopWorker
                        // ends the loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Only stops new polls; a decode already in progress runs to its end.
         */
        void pause() {
            paused = true;
        }
    }

    public interface ImageListener {
        /**
         * sourceId is the hashCode of the enqueued MediaSource, which PlayerController exposes as
         * getCurrentSourceHash for matching.
         */
        void onImageDecoded(DecodedImage image, int sourceId);
    }
}
