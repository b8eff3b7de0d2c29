/*
 * Keeps one link's state and gates its traffic: handleMessage treats a message with a payload as
 * an event from the link and anything else as a command from the app. Subclasses supply the two
 * transition tables, with -1 meaning refused. The state is written on the thread that calls
 * handleMessage and read through getState from any thread; init must run before the first message.
 */
package ability.state;

import ability.AbilityInterfaceListener;
import ability.MessageWrapper;
import ability.core.AbilityMessage;
import ability.link.ConnectionKeeper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.debug.DebugLog;

/**
 * The state of one link (BLE or Bluetooth Classic). A link command goes on to the link only when
 * the current state allows it, and moves the link into the state it starts; the link's events
 * settle the state and go on to the listener on the machine's thread.
 * States: 2 connected, 3 connected and searching, 4 changing (starting or stopping a search,
 * connecting), 5 closing, 7 ready, 8 opening, 9 closed, 10 searching (scan or advertising).
 */
abstract class LinkStateMachine {

    /**
     * Volatile so getState and isConnected on other threads see the latest write; every link
     * starts closed.
     */
    protected volatile int state = 9;

    private ConnectionKeeper core = null;
    private AbilityInterfaceListener listener = null;
    private final Handler handler;

    protected LinkStateMachine(Looper looper) {
        handler = new Handler(looper);
    }

    public void init(ConnectionKeeper core, AbilityInterfaceListener listener) {
        this.core = core;
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == 2 || state == 3;
    }

    public String getStateName() {
        switch (state) {
            case 2:
                return "CONNECTED";
            case 3:
                return "CONNECTED_SEARCHING";
            case 4:
                return "CHANGING";
            case 5:
                return "CLOSING";
            case 7:
                return "READY";
            case 8:
                return "OPENING";
            case 9:
                return "CLOSED";
            case 10:
                return "SEARCHING";
            default:
                return "UNKNOWN " + state;
        }
    }

    /**
     * Returns false only for a refused command; events and accepted commands give true.
     */
    public boolean handleMessage(Message msg) {
        final AbilityMessage.AbilityRequest event = new MessageWrapper(msg).getPayload();

        if (event != null) {
            // The new state is stored before the listener is scheduled, so when onMessage runs on
            // the handler's looper the state already reflects this event.
            state = stateAfterEvent(event);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(event);
                }
            });
            return true;
        }

        // Example: a Bluetooth Classic machine in state 7 given command 66 moves to 10 and
        // forwards the message; in state 9 the same command is logged as 0x42 and not sent.
        int next = stateAfterCommand(msg.what);
        if (next == -1) {
            DebugLog.log("ERROR!! command 0x" + Integer.toHexString(msg.what) + " refused in state " + getStateName(), 0);
            return false;
        }
        // The state moves before the send, so an event caused by this command is computed from the
        // new state.
        state = next;
        core.send(msg);
        return true;
    }

    /**
     * The state a command leads to, or -1 when the current state does not allow it.
     */
    protected abstract int stateAfterCommand(int command);

    /**
     * For event ids a subclass does not list it returns the current state, so the event still
     * reaches the listener with no state change.
     */
    protected abstract int stateAfterEvent(AbilityMessage.AbilityRequest event);
}
