/*
 * Copies one file on a single worker thread and reports success through a callback, skipping the
 * copy when the target already exists. Each instance serves one copy: the task shuts down and
 * clears its executor when finished, and the callback runs on the worker thread.
 */
package com.huawei.av80.printer_honor.ui.ar.download;

import com.huawei.av80.printer_honor.util.FileUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AR文件拷贝工具
 */
class ArFileCopier {
    private ExecutorService executor = null;

    private Callback callback;

    ArFileCopier(Callback callback) {
        initExecutor();
        this.callback = callback;
    }

    private void initExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    void copyFile(final String sourcePath, final String targetPath) {
        executor.submit(() -> {
            if (!new File(targetPath).exists()) {
                boolean bResult = copyResource(sourcePath, targetPath);

                callback.onResult(bResult);
            } else {
                // 视频资源已经拷贝到本地，就不重复拷贝了，直接告诉ar video player
                // 本地文件路径。
                callback.onResult(true);
            }

            // Shutting down after the single task lets the worker thread end.
            shutdownExecutor();
        });
    }

    /**
     * Any exception from the copy is printed and turned into false.
     */
    private boolean copyResource(String sourcePath, String targetPath) {
        boolean bResult = false;
        try {
            FileUtil.copyFile(sourcePath, targetPath);
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }

    private void shutdownExecutor() {
        //to end the executor
        executor.shutdown();
        executor.shutdownNow();
        executor = null;
    }


    public interface Callback {
        void onResult(boolean result);
    }
}
