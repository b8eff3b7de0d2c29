/*
 * Collects the int codes and limits shared by the print queue: job state codes returned by
 * PrintJob.getState, job type codes, the queue size limit, event codes posted on the bus and
 * handled by PrintQueueHandler.onEvent, and two mutable static settings.
 */
package com.huawei.av80.printer_honor.queue;

/**
 * 打印队列常变量都放这个类
 */

public class PrintQueueDef {

    /**
     * Both annotations have no members and declare no retention or target, so they only label int
     * parameters such as the type passed to PrintJob.
     */
    public @interface PrintQueueStatus {

    }

    public @interface PrintQueueType {

    }

    // 队列项目的状态
    public static final int PRINT_QUEUE_STATE_UNKNOWN = -1;
    public static final int PRINT_QUEUE_STATE_IDLE = 0;
    public static final int PRINT_QUEUE_STATE_WAIT_SEND = 1;
    public static final int PRINT_QUEUE_STATE_CHECK_BLUE_CARD = 2;
    public static final int PRINT_QUEUE_STATE_SENDING = 3;
    public static final int PRINT_QUEUE_STATE_SEND_DONE = 4;
    public static final int PRINT_QUEUE_STATE_WAIT_PRINT = 5;
    public static final int PRINT_QUEUE_STATE_PRINTING = 6;
    public static final int PRINT_QUEUE_STATE_PRINT_DONE = 7;
    public static final int PRINT_QUEUE_STATE_OFFLINE= 9;

    // 队列项目的类型
    public static final int PRINT_QUEUE_TYPE_GALLERY = 0;
    public static final int PRINT_QUEUE_TYPE_COLLAGE = 1;
    public static final int PRINT_QUEUE_TYPE_ID = 2;
    public static final int PRINT_QUEUE_TYPE_CARD = 3;
    public static final int PRINT_QUEUE_TYPE_AR = 4;

    /**
     * addPrintItem refuses a job once the queue holds this many and flags ERROR_QUEUE_FULL when
     * the 15th is added.
     */
    public static final int QUEUE_MAX = 15;

    public static final int EVENT_WAIT_SEND_DONE                = 0x9001;// 蓝牙全部发送完毕 后面带发送结果
    public static final int EVENT_SENDING_PROGRESS_UPDATE       = 0x9002;// 更新进度条
    public static final int EVENT_SENDING_DONE                  = 0x9003;// 单个任务发送完毕
    public static final int EVENT_WAIT_PRINT_DONE               = 0x9004;//等待打印状态
    public static final int EVENT_PRINTING_NEXT                 = 0x9005;// 更新打印进度
    public static final int EVENT_PRINT_JOB_DONE                = 0x9006;// 单个任务打印完毕后
    public static final int EVENT_CANCEL_PRINT_JOB_DONE         = 0x9007;// 取消打印任务完成 后面带ERROR CODE
    public static final int EVENT_PRINTER_ERROR                 = 0x9999;// 打印机ERROR上报

    public static final int ERROR_QUEUE_FULL                    = -999;

    /**
     * Not final: every new PrintQueueItem takes this value and increments it.
     */
    public static int PRINT_INDEX = 1; //全局资源顺序

    public static int RETRY_DELAY_MS = 2000;
}
