/*
 * Carries one event over the app bus: a code fixed at construction and a payload that can be set
 * or replaced later.
 */
package app.event;

/**
 * One event on the app's bus: an int code that tells what happened and one payload slot. Events
 * from the ability layer carry their message id as the code and the message as the payload.
 */
public class BusEvent {

    private final int code;
    private Object data;

    public BusEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null until setData is called.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
