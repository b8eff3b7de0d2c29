/*
 * Runs the printer-mode states: init builds the main state and four numbered states and enters 2.
 * Every message goes first to the main state; only what it declines goes to the current state, and
 * a state acts on a message only after saying it takes it. States change mode through setState and
 * applyState or switchState, send requests through requestHandler, and reach the app through
 * notifier, which runs the listener on the looper given to the first getInstance.
 */
package app.print;

import ability.AbilityInterfaceListener;
import ability.core.AbilityMessage;
import ability.link.ConnectionKeeper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import app.debug.DebugLog;
import app.print.machine.StateBase;
import app.print.state.SystemFwUpgradingState;
import app.print.state.SystemIdleState;
import app.print.state.SystemMainState;
import app.print.state.SystemDataReceiveState;
import app.print.state.SystemImagePrintingState;

/**
 * The printer-mode machine: 2 idle, 3 printing (image transfer and print), 4 firmware upgrading,
 * 5 data-receive. The main state takes the messages that every state leaves to it; any other
 * message goes to the current state. A switch enters the new state at once.
 */
public class SystemStateMachine {

    /**
     * One machine per process; getInstance is not synchronized, and a looper passed after the
     * first call is ignored.
     */
    private static SystemStateMachine instance = null;

    /**
     * Hands printer events and replies to the listener on the machine's thread.
     */
    public final Notifier notifier;

    /**
     * The link the states send their requests through.
     */
    public ConnectionKeeper requestHandler = null;

    private AbilityInterfaceListener listener = null;

    /**
     * Keyed by state number; the main state is kept apart, so no state number selects it.
     */
    private final SparseArray<StateBase> states = new SparseArray<>();
    private StateBase mainState = null;
    private StateBase currentState = null;
    /**
     * -1 until init enters 2; volatile so getState on another thread sees the last applyState.
     */
    private volatile int state = -1;
    private int nextState = -1;

    private SystemStateMachine(Looper looper) {
        notifier = new Notifier(looper);
    }

    public static SystemStateMachine getInstance(Looper looper) {
        if (instance == null) {
            instance = new SystemStateMachine(looper);
        }
        return instance;
    }

    /**
     * Must run before handleMessage, which needs mainState and currentState; calling it again
     * builds fresh state objects and re-enters 2.
     */
    public void init(ConnectionKeeper core, AbilityInterfaceListener listener) {
        this.requestHandler = core;
        this.listener = listener;

        mainState = new SystemMainState(this);
        states.put(2, new SystemIdleState(this));
        states.put(3, new SystemImagePrintingState(this));
        states.put(4, new SystemFwUpgradingState(this));
        states.put(5, new SystemDataReceiveState(this));
        switchState(2);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        nextState = state;
    }

    /**
     * Enters the state set last. A number with no state is logged and the machine stays where it
     * is.
     */
    public void applyState() {
        // Example: setState(7) then applyState finds no entry, so state, currentState and onEnter
        // are untouched and 7 stays staged until the next setState.
        StateBase next = states.get(nextState);
        if (next == null) {
            DebugLog.log("ERROR!! no system state " + nextState + ", stay in " + state, 0);
            return;
        }
        // Committed before onEnter runs, so onEnter already sees the new number; entering the
        // number the machine is already in runs onEnter again.
        state = nextState;
        currentState = next;
        currentState.onEnter();
    }

    public void switchState(int state) {
        setState(state);
        applyState();
    }

    /**
     * False when the state the message belongs to does not take it, or takes it but cannot act on
     * it.
     */
    public boolean handleMessage(Message msg) {
        // The main state has first claim; when it takes a message its processMessage result is
        // returned even if false, and the current state never sees the message.
        if (mainState.handleMessage(msg)) {
            return mainState.processMessage(msg);
        }
        return currentState.handleMessage(msg) && currentState.processMessage(msg);
    }

    /**
     * The replies to what the machine sends of its own accord (the end of a transfer, the reports
     * after a print or an upgrade) stay here: the app never asked for them.
     */
    public boolean intercept(AbilityMessage.AbilityRequest request, AbilityInterfaceListener listener) {
        switch (request.getCommand()) {
            case 274690:
            case 274754:
            case 275456:
            case 275457:
                return true;
            default:
                return false;
        }
    }

    public class Notifier {

        private final Handler handler;

        Notifier(Looper looper) {
            handler = new Handler(looper);
        }

        /**
         * Each post is queued on the handler, so the listener gets events in posting order on the
         * looper's thread; the cast to AbilityRequest happens when the runnable runs.
         */
        public void post(final Object event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage((AbilityMessage.AbilityRequest) event);
                }
            });
        }
    }
}
