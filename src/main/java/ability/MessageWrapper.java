/*
 * Converts between the app's message objects and android.os.Message in both directions. The
 * Message constructor reads what and takes the request or response from obj or from the data.
 * toMessage builds a fresh Message from the id and whichever object is set.
 */
package ability;

import ability.core.AbilityMessage;
import android.os.Bundle;
import android.os.Message;

/**
 * Carries a request or a response in an android.os.Message: what is the id, obj the message. A
 * response also rides in the Message's data, so a Message copied from it (Message.obtain(msg), or
 * setData(msg.getData())) with what set to the commandCode and obj to a ResultCallback still tells
 * ConnectionKeeper.send which command to carry out.
 */
public class MessageWrapper {

    /**
     * Bundle key under which toMessage stores a response and where the Message constructor looks
     * for it.
     */
    private static final String KEY_RESPONSE = "response";

    private int id;
    private AbilityMessage.AbilityRequest request = null;
    private AbilityMessage.AbilityResponse response = null;

    public MessageWrapper(int id) {
        this.id = id;
    }

    /**
     * obj is checked before the data. A request or response in obj is taken as it is. Only when
     * obj holds something else, such as a ResultCallback, is the response read back from the data.
     * peekData does not give an empty Bundle to a Message that has none, and in that case both
     * fields stay null.
     */
    public MessageWrapper(Message msg) {
        this.id = msg.what;
        if (msg.obj instanceof AbilityMessage.AbilityRequest) {
            request = (AbilityMessage.AbilityRequest) msg.obj;
        } else if (msg.obj instanceof AbilityMessage.AbilityResponse) {
            response = (AbilityMessage.AbilityResponse) msg.obj;
        } else if (msg.peekData() != null) {
            response = (AbilityMessage.AbilityResponse) msg.peekData().getSerializable(KEY_RESPONSE);
        }
    }

    public void setRequest(AbilityMessage.AbilityRequest request) {
        this.request = request;
    }

    public void setResponse(AbilityMessage.AbilityResponse response) {
        this.response = response;
    }

    public AbilityMessage.AbilityRequest getPayload() {
        return request;
    }

    public AbilityMessage.AbilityResponse getResponse() {
        return response;
    }

    /**
     * A request that is set goes only into obj. Otherwise the response goes into both obj and the
     * data, so a copy whose obj is replaced still carries it. With neither set, obj is null and
     * the data holds a null entry.
     */
    public Message toMessage() {
        Message msg = new Message();
        msg.what = id;
        if (request != null) {
            msg.obj = request;
        } else {
            msg.obj = response;
            Bundle data = new Bundle();
            data.putSerializable(KEY_RESPONSE, response);
            msg.setData(data);
        }
        return msg;
    }

    public static Object unwrap(Message msg) {
        return msg.obj;
    }
}
