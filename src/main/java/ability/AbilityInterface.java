/*
 * Builds and fronts the ability layer as one process-wide instance. init creates a
 * ConnectionKeeper core, wraps the app's listener, binds the system, BLE and BTC state machines to
 * a single HandlerThread looper, and then starts the core. Requests raised by the core arrive
 * through coreListener, and responses from the app arrive through sendEvent. Both become an
 * android Message that handleMessage routes by category, either to the system machine or down the
 * ability-event path, which separates UI notices from connection events. Every callback to the app
 * goes through the wrapped listener, where the system machine may intercept it and the app's own
 * handling is timed.
 */
package ability;

import ability.core.AbilityMessage;
import ability.core.MessageType;
import app.debug.DebugLog;
import ability.link.ConnectionKeeper;
import ability.link.EventListener;
import ability.link.channel.ChannelConfig;
import ability.state.BleStateMachine;
import ability.state.BtcStateMachine;
import app.print.SystemStateMachine;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;

public class AbilityInterface {

    /**
     * Set once by init and never cleared here, so every later init call returns this same object.
     */
    private static AbilityInterface instance = null;

    private ConnectionKeeper core = null;

    private SystemStateMachine systemStateMachine = null;
    private BleStateMachine bleStateMachine = null;
    private BtcStateMachine btcStateMachine = null;

    /**
     * Holds the wrapped listener, not the one given to init, so interception and the 150 ms check
     * apply to every callback the machines make.
     */
    AbilityInterfaceListener listener = null;

    private AbilityInterface(Context context, AbilityInterfaceListener listener) {

        // Started before getLooper is called, because a HandlerThread that is not yet running
        // yields a null looper; the three machines then run their handler work on this one thread.
        HandlerThread thread = new HandlerThread("AbilityInterface");
        thread.start();

        // coreListener is a field initializer, so it is already assigned when this constructor
        // body runs. init starts the core once the machines below and the instance exist.
        core = new ConnectionKeeper(context, coreListener);

        // Wrapped before the machines are initialised, so each of them receives the wrapped
        // listener.
        this.listener = wrapListener(listener);

        systemStateMachine = SystemStateMachine.getInstance(thread.getLooper());
        systemStateMachine.init(core, this.listener);

        bleStateMachine = BleStateMachine.getInstance(thread.getLooper());
        bleStateMachine.init(core, this.listener);

        btcStateMachine = BtcStateMachine.getInstance(thread.getLooper());
        btcStateMachine.init(core, this.listener);
    }

    private static void log(String log, int logLv) {
        DebugLog.log(log, logLv);
    }

    private void logAtDepth(String log, int logLv, int depth) {
        DebugLog.logAtDepth(log, logLv, depth);
    }

    /**
     * A repeat call only logs and returns the existing instance, ignoring its context, listener
     * and released flag. listener must be non-null, because its hashCode is logged before anything
     * is built.
     */
    public static AbilityInterface init(Context context, AbilityInterfaceListener listener, boolean released) {
        if (instance != null) {
            log("WARNING!!! abilityInterface already initialized", 1);
            return instance;
        }

        if (!released) {
            DebugLog.setDebugLevel(-1);
            ChannelConfig.setLogLevel(-1);
        }

        log("AbilityInterface is setup AbilityInterfaceListener as " + listener.hashCode(), 2);
        instance = new AbilityInterface(context, listener);
        instance.core.start();
        return instance;
    }

    public static AbilityInterface getInstance() {
        if (instance == null) {
            log("WANRING!!! the abilityInterface is null", 1);
        }

        return instance;
    }

    /**
     * Like the other two static state getters, returns -1 when init has not run.
     */
    public static int getBtcState() {
        return instance == null || instance.btcStateMachine == null ? -1 : instance.btcStateMachine.getState();
    }

    public static int getBleState() {
        return instance == null || instance.bleStateMachine == null ? -1 : instance.bleStateMachine.getState();
    }

    public static int getSystemState() {
        return instance == null || instance.systemStateMachine == null ? -1 : instance.systemStateMachine.getState();
    }


    public boolean isBleConnected() {
        return bleStateMachine != null ? bleStateMachine.isConnected() : false;
    }

    public boolean isBtcConnected() {
        return btcStateMachine != null ? btcStateMachine.isConnected() : false;
    }

    /**
     * Connection type 32 sends the message to the BLE machine and 64 sends it to the BTC machine,
     * and the result is that machine's own answer; any other type is logged and yields false.
     */
    private boolean dispatchCoreEvent(Message msg) {
        boolean result = false;

        switch(MessageType.getConnectionType(msg.what))
        {
            case 32:
                log("BLE Connection State is " + bleStateMachine.getStateName(), 4);
                result = bleStateMachine.handleMessage(msg);
                break;
            case 64:
                log("BTC Connection State is " + btcStateMachine.getStateName(), 4);
                result = btcStateMachine.handleMessage(msg);
                break;
            default:
                logAtDepth("[WARNING] Ability Core Event 0x" + Integer.toHexString(msg.what) + " not be handled", 1, 1);
                break;
        }

        return result;
    }

    /**
     * The background (3841) and foreground (3842) notices flip the core's keep-alive skip and then
     * reach the app through the wrapped listener, so they too can be intercepted or trip the 150
     * ms check. Those two ids return true; any other id returns false.
     */
    private boolean handleUiEvent(Message msg)
    {
        boolean result = true;

        switch(msg.what)
        {
            case 3841:
                log("UI_NOTIFY_APP_ENTER_BACKGROUND: skip keep alive", 1);
                core.setSkipKeepAlive(true);
                listener.onMessage(new MessageType.EnterBackgroundEvent());
                break;
            case 3842:
                log("UI_NOTIFY_APP_ENTER_FOREGROUND: enable keep alive", 1);
                core.setSkipKeepAlive(false);
                listener.onMessage(new MessageType.EnterForegroundEvent());
                break;
            default:
                log("ERROR!! sendMsg to Ability Core, but identify failed 0x" + Integer.toHexString(msg.what), 0);
                result = false;
                break;
        }

        return result;
    }

    private boolean dispatchAbilityEvent(Message msg) {
        boolean result = false;
        switch(MessageType.getEventGroup(msg.what))
        {
            case 3840:
                result = handleUiEvent(msg);
                break;
            default:
                result = dispatchCoreEvent(msg);
                break;
        }

        return result;
    }

    /**
     * Each core request is wrapped by its id into a Message and routed synchronously; the routing
     * result is discarded.
     */
    private EventListener coreListener = new EventListener() {
        @Override
        public void onEvent(AbilityMessage.AbilityRequest request) {
            MessageWrapper msgWrapper = new MessageWrapper(request.getId());
            msgWrapper.setRequest(request);
            handleMessage(msgWrapper.toMessage());

            switch(request.getId())
            {
                // Runs after the routing above, so the machines handle the disconnect before the
                // system machine is forced into state 2 and applyState runs.
                case 328:
                    log("WARNING! EVENT_BTC_DISCONNECT_DONE systemStateMachine go into IDLE 2", 2);
                    systemStateMachine.setState(2);
                    systemStateMachine.applyState();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends an app response through the same routing as core requests, on the caller's thread, and
     * returns whether it was handled.
     */
    public boolean sendEvent(AbilityMessage.AbilityResponse event) {
        MessageWrapper msgWrapper = new MessageWrapper(event.getId());
        msgWrapper.setResponse(event);
        return handleMessage(msgWrapper.toMessage());
    }

    public boolean handleMessage(Message msg) {
        boolean result = false;

        // Category 0 takes the ability-event path, 4096 and 12288 both go to the system machine,
        // and any other category returns false. A 12288 message is dropped with false while BTC is
        // not connected, unless its subcategory is 256.
        switch(AbilityMessage.getCategory(msg.what))
        {
            case 0:
                // 291 and 323 are routed like the rest but skip this log line.
                if(msg.what != 291 &&
                        msg.what != 323){
                    log("Core Message handle  0x" + Integer.toHexString(msg.what), 2);
                }
                result = dispatchAbilityEvent(msg);
                break;
            case 4096:
                log("Ble Message handle 0x" + Integer.toHexString(msg.what), 2);
                result = systemStateMachine.handleMessage(msg);
                break;
            case 12288:
                if(!isBtcConnected())
                {
                    if(AbilityMessage.getSubCategory(msg.what) != 256)
                    {
                        log("ERROR!! BTC current state: " + btcStateMachine.getStateName() + " not connected 0x" + Integer.toHexString(msg.what), 0);
                        break;
                    }
                }
                log("BTC Message Handle 0x" + Integer.toHexString(msg.what), 2);
                result = systemStateMachine.handleMessage(msg);
                break;
            default:
                DebugLog.log("ERROR!!! msg:0x" + Integer.toHexString(msg.what) + " not be handled ", 0);
                break;
        }

        return result;
    }

    private AbilityInterfaceListener wrapListener(AbilityInterfaceListener listener) {
        return createCallbackWrapper(listener);
    }

    private AbilityInterfaceListener createCallbackWrapper(final AbilityInterfaceListener listener) {
        return new AbilityInterfaceListener() {
            @Override
            public void onMessage(final AbilityMessage.AbilityRequest request) {
                long ts0 = System.currentTimeMillis();
                // intercept receives the app's original, unwrapped listener. ts0 is taken before
                // intercept, so when the request is not intercepted, 20 ms there plus 130 ms in
                // the app's callback makes 150 and throws on whichever thread delivered the
                // request.
                if(!systemStateMachine.intercept(request, listener))
                {
                    listener.onMessage(request);

                    // A callback that blocks the SDK thread for 150 ms or more is treated as fatal.
                    long ts1 = System.currentTimeMillis();
                    if((ts1 - ts0) >= 150L)
                    {
                        throw new RuntimeException("ERROR!! assert for Call back spend more than 150 ms, please do not block SKD thread 0x" + Integer.toHexString(request.getId()));
                    }
                }
                else{
                    log("msg 0x" + Integer.toHexString(request.getId()) + " intercept by systemStateMachin, response will be handled by it", 2);
                }
            }
        };
    }
}
