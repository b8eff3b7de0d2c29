package com.huawei.av80.printer_honor.ui.editor.filterview.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.LongSparseArray;

import com.huawei.av80.printer_honor.util.ImageFileUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Preview loader class
 *
 */
class PreviewLoader {
    private FilterManager filterManager;
    private GPUImage gpuImage;
    /**
     * Exactly one worker thread, so the decode task always runs before any filtering task
     * submitted after it.
     */
    private ExecutorService executor = null;

    private Bitmap processedBitmap;
    private LongSparseArray<Bitmap> cache;

    private Context context;
    private String imagePath;

    /**
     * Constructor
     * @param context caller context
     * @param imagePath path of the image to edit
     */
    PreviewLoader(Context context, String imagePath){
        initExecutor();
        this.context = context;
        this.imagePath = imagePath;

        // This FilterManager is separate from the adapter's; previews use its filters by the same
        // positions.
        filterManager = new FilterManager(context);
        this.cache = new LongSparseArray<Bitmap>();
        this.gpuImage = new GPUImage(this.context);

        // Submitted from the constructor so it is first in the single-thread queue.
        decodeImage();
    }

    /**
     * Initialize executor
     */
    private void initExecutor(){
        this.executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Decode the image and save it
     */
    private void decodeImage() {
        this.executor.submit(() -> {
            // Generate a lowered quality bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Reads only the dimensions; no pixels are allocated for this pass.
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            BitmapFactory.decodeFile(this.imagePath, opts);

            // Target preview area in pixels. Example: 4000x3000 is 12,000,000; dividing by 4 five
            // times gives about 11,719, so the loop stops at a sample size of 32.
            final float maxSize = 10000 * 2;
            float actualSize;

            actualSize = opts.outWidth*opts.outHeight;
            while (actualSize > maxSize) {
                actualSize /= 4;
                opts.inSampleSize *= 2;
            }

            opts.inJustDecodeBounds = false;
            // Halving gives 16, which decodes about 250x187, and the matrix then shrinks that to
            // roughly 20,000 pixels. An image already under 20,000 pixels ends at 0, which
            // BitmapFactory treats as 1.
            opts.inSampleSize /=2;

            Bitmap baseImageBitmap = BitmapFactory.decodeFile(this.imagePath, opts);

            int bitmapH = baseImageBitmap.getHeight();
            int bitmapW = baseImageBitmap.getWidth();

            // Square root because the factor applies to both sides; 20000 / 46750 gives about
            // 0.65.
            float scale = (float)Math.sqrt(maxSize/(bitmapH * bitmapW));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.preRotate(ImageFileUtils.getRotationDegrees(this.imagePath));
            Bitmap scaledBitmap = Bitmap.createBitmap(baseImageBitmap, 0, 0, bitmapW, bitmapH, matrix, true);

            // createBitmap may return its source unchanged, so a separate mutable copy is kept
            // before both sources are recycled.
            this.processedBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
            baseImageBitmap.recycle();
            scaledBitmap.recycle();


            this.gpuImage.setImage(this.processedBitmap);
        });
    }

    /**
     * Filter the image preview asynchronously and put the processed image
     * to the callback, applying the specified filter position in filterManager.
     * @param position filter position
     * @param callback Action performed after the bitmap is returned by the async method.
     */
    synchronized void loadFiltered(long position, BitmapCallback callback){
        // Initialize run:
        // Save all filters in a cache in order to speed up future processing
        if(this.cache.get(position) == null) {
            this.executor.submit(() -> {
                // A rebind before the first task ran queues this position again: the copy hands
                // back the cached preview, as the image may be released by now.
                if(this.cache.get(position) != null) {
                    callback.onBitmapReady(this.cache.get(position));
                    return;
                }
                this.gpuImage.setFilter(filterManager.getFilter((int)position));
                Bitmap filtered = this.gpuImage.getBitmapWithFilterApplied();
                // The cache is read on the UI thread under the same lock.
                synchronized (this) {
                    this.cache.put(position, filtered);
                }

                // Return the filtered bitmap with the callback
                callback.onBitmapReady(this.gpuImage.getBitmapWithFilterApplied());

                // Release main resources at the last processing
                if(this.cache.size() == filterManager.getCount()){
                    this.processedBitmap.recycle();
                    this.gpuImage.deleteImage();
                }
            });
        }else{
            // A cached hit calls back at once on the caller's thread; a miss calls back later from
            // the worker thread.
            callback.onBitmapReady(this.cache.get(position));
        }
    }

    /**
     * Terminate threads and release all allocated resources
     */
    void release(){
        // The worker stops first, so no task still uses what is freed below.
        shutdownExecutor();
        if(this.processedBitmap != null)
            this.processedBitmap.recycle();

        this.gpuImage.deleteImage();
        clearCache();
        filterManager.releaseAll();
    }

    /**
     * Terminate the current Executor
     */
    private void shutdownExecutor(){
        // shutdown stops new tasks; shutdownNow then interrupts a running one and drops any still
        // queued, and the wait lets the running one end.
        this.executor.shutdown();
        this.executor.shutdownNow();
        try {
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
    }

    /**
     * Clear the bitmap cache
     */
    private void clearCache(){
        if(this.cache != null) {
            for (int x = 0; x < this.cache.size(); x++) {
                Bitmap cachedBitmap = this.cache.valueAt(x);

                if(cachedBitmap != null)
                    cachedBitmap.recycle();
            }
            this.cache.clear();
        }
    }

    /**
     * Callback to return the bitmap after being processed
     *
     */
    interface BitmapCallback{
        void onBitmapReady(Bitmap bitmap);
    }

}
