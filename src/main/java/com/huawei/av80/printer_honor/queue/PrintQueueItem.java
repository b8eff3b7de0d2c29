/*
 * Wraps one image path with an offset and a sequence number; each new item takes
 * PrintQueueDef.PRINT_INDEX and bumps it, so items get rising numbers across all jobs, which the
 * queue logs when starting a send or print.
 */
package com.huawei.av80.printer_honor.queue;

/**
 * 打印任务对象,所有数据都可解析
 */

public class PrintQueueItem {
    private String mPath;
    private int mOffset = 0; // 参数默认为0
    private int mIndex;

    public PrintQueueItem(String path, int offset) {
        this.mPath = path;
        this.mOffset = offset;
        this.mIndex = PrintQueueDef.PRINT_INDEX;
        PrintQueueDef.PRINT_INDEX++;
    }

    public String getPath() {
        return mPath;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getOffset() {
        return mOffset;
    }
}
