/*
 * Static file helpers around editing and printing: creating the external cache folder, MD5 of
 * packet data, deleting loose files from the internal cache, free-space queries through StatFs,
 * copying through FileUtil, and media scans whose callback is posted to the main thread.
 */
package com.huawei.av80.printer_honor.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers: free space, copies, media scans, the digest sent with a print packet and the
 * clean-up of transfer files.
 */
public class StorageUtils {

    /**
     * Makes the external cache folder that the editors and the print queue write their images to.
     */
    public static void init(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable; then no folder is
        // made.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The 16-byte MD5 digest of data; it travels in the packet's md5 slot.
     */
    public static byte[] md5(byte[] data) {
        try {
            // MD5 is required on every Java platform, so the checked exception cannot occur in
            // practice and is rethrown unchecked.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the plain files of the internal cache folder, where a transfer keeps its copy of
     * the file it sends. Folders in it (the image cache) are kept.
     */
    public static void cleanUp(Context context) {
        // listFiles returns null when the folder is missing or cannot be read, so nothing is
        // deleted then.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Only the top level is scanned; a file that fails to delete is left without
                    // notice.
                    file.delete();
                }
            }
        }
    }

    /**
     * Free bytes on the volume that holds path. blockSize -1 counts in the volume's own blocks.
     */
    public static long getAvailableSpace(String path, int blockSize) {
        StatFs stat = new StatFs(path);
        // Any blockSize of zero or less uses the volume's own block size. Example: 1000 free
        // blocks with 4096 gives 4,096,000 bytes; 512 gives 512,000.
        long size = blockSize > 0 ? blockSize : stat.getBlockSizeLong();
        // Both factors are long, so large volumes do not overflow int.
        return stat.getAvailableBlocksLong() * size;
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileUtil.copyFile(src.getPath(), dst.getPath());
    }

    /**
     * Adds the file to the media store, then runs callback on the main thread.
     */
    public static void scanMedia(Context context, String path, Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        // A null MIME array lets the scanner infer the type from the file extension. Posting
        // through the main-looper handler moves the callback onto the main thread, whatever thread
        // reports the scan.
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                (scannedPath, uri) -> handler.post(callback));
    }
}
