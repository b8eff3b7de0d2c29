/*
 * Keeps one shared monitor that registers itself on the event bus when constructed and receives
 * each bus event on the main thread. Codes in the positive list reach the listener only when they
 * differ from the last one reported. Event code 328 resets that memory, so the same code can be
 * reported again. The negative list is only consulted by callers through isNegativeCode.
 */
package com.huawei.av80.printer_honor.ui.home;

import app.event.BusEvent;
import app.event.EventBusHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ErrorCodeMonitor {
    private static ErrorCodeMonitor instance = new ErrorCodeMonitor();
    private List<Integer> positiveCodes = new ArrayList<>();
    private List<Integer> negativeCodes;
    /**
     * Last positive code passed on; -1 means none since construction or the last 328. Example:
     * events 12690, 12690, 328, 12690 notify twice, because the second 12690 equals lastCode and
     * 328 sets it back to -1.
     */
    private int lastCode = -1;
    private StatusListener listener;

    public static ErrorCodeMonitor getInstance() {
        return instance;
    }

    /**
     * 事件监听
     */
    public ErrorCodeMonitor() {
        //错误码定义
        positiveCodes.add(12689);
        positiveCodes.add(12690);
        positiveCodes.add(12692);
        positiveCodes.add(12694);
        positiveCodes.add(12695);
        positiveCodes.add(12696);
        positiveCodes.add(12697);
        positiveCodes.add(12768);
        negativeCodes = new ArrayList<>();
        negativeCodes.add(-20);
        negativeCodes.add(-21);
        negativeCodes.add(-23);
        negativeCodes.add(-25);
        negativeCodes.add(-26);
        negativeCodes.add(-28);
        negativeCodes.add(-27);
        EventBusHelper.register(this);
    }

    public boolean isPositiveCode(int code) {
        return positiveCodes.contains(code);
    }

    public boolean isNegativeCode(int code) {
        return negativeCodes.contains(code);
    }

    /**
     * Codes outside the positive list and repeats of lastCode are dropped. lastCode is updated
     * before notifying, so the listener is given the new value.
     */
    public void onCodeReceived(int code) {
        if (isPositiveCode(code) && lastCode != code) {
            lastCode = code;
            notifyListener();
        }
    }

    public void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * With no listener set, the change is still stored in lastCode, so a listener attached later
     * is not told about it.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onErrorCodeChanged(lastCode);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(BusEvent event) {
        onCodeReceived(event.getCode());
        if (event.getCode() == 328) {
            lastCode = -1;
        }
    }

    public interface StatusListener {
        void onErrorCodeChanged(int code);
    }
}
