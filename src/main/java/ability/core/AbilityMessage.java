/*
 * Defines the shared serializable message base, its request, command and chunk-answer carriers,
 * and static helpers that split an integer id into its bit fields. The link, the state machines
 * and the app pass these objects to one another through Messages and callbacks.
 */
package ability.core;

import app.debug.DebugLog;

/**
 * Base of every message between the app, the state machines and the printer link.
 * AbilityRequest is what comes in (from the printer or the link): an id and a result.
 * AbilityResponse is a command going out: an id and the commandCode the link sends on. DataResult
 * is the link's answer to each chunk of an image or firmware transfer.
 * An id splits into a category (0xF000: 0 link, 4096 BLE system, 12288 BTC printer) and a type
 * (0x0F00: 0 and 512 commands, 256 events, 1280 data-receive commands). Serializable only so that a
 * command can ride in a Message's data (see MessageWrapper); it never leaves the process.
 */
public class AbilityMessage implements java.io.Serializable {

    /**
     * Keeps the top four bits of the low sixteen. Example: 12545 is 0x3101, so its category is
     * 0x3000, that is 12288, the BTC printer, and getType gives 0x100, that is 256, an event.
     */
    public static int getCategory(int what) {
        return what & 0xF000;
    }

    public static int getSubCategory(int what) {
        return what & 0x0F00;
    }

    public static int getType(int what) {
        return what & 0x0F00;
    }

    public static int getGroup(int what) {
        return what & 0xF000;
    }

    public static void log(String msg) {
        DebugLog.log(msg, 0);
    }

    /**
     * command is the command code this request answers; it stays 0 for events.
     */
    public static class AbilityRequest extends AbilityMessage {

        private int id = 0;
        private int result = 0;
        private int command = 0;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public int getCommand() {
            return command;
        }

        public void setCommand(int command) {
            this.command = command;
        }
    }

    /**
     * commandCode is what the link sends for this command; subclasses set it beside the id.
     */
    public static class AbilityResponse extends AbilityMessage {

        private int id = 0;
        /**
         * This field is protected so subclass constructors can set it. There is no setter, so a
         * plain AbilityResponse keeps 0.
         */
        protected int commandCode = 0;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getCommandCode() {
            return commandCode;
        }
    }

    /**
     * The answer to one chunk: done is true once the last chunk has been taken, result -1 stops
     * the transfer.
     */
    public static class DataResult extends AbilityRequest {

        private boolean done = false;

        /**
         * id and command both take the chunk command code, so the result reads as the reply to
         * that code.
         */
        public DataResult(int command, int result, boolean done) {
            setId(command);
            setCommand(command);
            setResult(result);
            this.done = done;
        }

        public boolean isDone() {
            return done;
        }
    }
}
