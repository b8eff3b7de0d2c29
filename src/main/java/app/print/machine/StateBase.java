/*
 * Gives each printer-mode state the two-step contract and shared helpers: states build link
 * requests with toRequestMessage, whose default callback hands the reply to the machine's
 * notifier, and log through the debug log. Subclasses override onEnter for work done on each
 * entry.
 */
package app.print.machine;

import android.os.Message;
import ability.MessageWrapper;
import ability.core.AbilityMessage;
import ability.link.ConnectionKeeper;
import app.debug.DebugLog;
import app.print.SystemStateMachine;

/**
 * Base of the states the system state machine runs. handleMessage tells whether the state takes a
 * message, processMessage acts on it; the machine calls processMessage only after handleMessage
 * said yes.
 */
public abstract class StateBase {

    protected SystemStateMachine app = null;

    protected SystemStateMachine owner = null;

    public void onEnter() {
    }

    public abstract boolean handleMessage(Message msg);

    public abstract boolean processMessage(Message msg);

    // identify if message should be left to the main state
    protected boolean isIgnoredMessage(Message msg) {
        // In the states shown, a true result makes handleMessage accept the message without
        // checking its code.
        return false;
    }

    protected void log(String msg, int level) {
        DebugLog.log(msg, level);
    }

    protected void logMisc(String msg) {
        DebugLog.logMisc(msg);
    }

    /**
     * Turns an app command into the link request: what becomes the command's code, the command
     * itself stays in the data, and obj is the default callback, which hands the reply to the app.
     */
    protected Message toRequestMessage(Message msg) {
        // Message.obtain(msg) returns a new message holding a copy of msg's fields, so changing
        // what and obj here leaves the caller's message as it was.
        Message request = Message.obtain(msg);
        request.what = new MessageWrapper(msg).getResponse().getCommandCode();
        request.obj = defaultCallback();
        return request;
    }

    /**
     * A new callback on each call; the reply is posted through owner's notifier, so the app's
     * listener runs on the machine's looper.
     */
    protected ConnectionKeeper.ResultCallback defaultCallback() {
        return new ConnectionKeeper.ResultCallback() {
            @Override
            public void onResult(AbilityMessage.AbilityRequest request) {
                owner.notifier.post(request);
            }
        };
    }
}
