/*
 * Defines the messages the ability layer passes around. AbilityRequest subclasses are the type the
 * core's EventListener hands up to AbilityInterface, and AbilityResponse subclasses are the type
 * AbilityInterface.sendEvent takes in. Classes with a constructor fix the message id in it, except
 * VerifyRequest, and each response that does so also sets a commandCode. Every request but
 * DataPacket fills the inherited result slot, either from a constructor argument or with a fixed
 * value, and keeps any further data in fields of its own.
 */
package ability.core;

import ability.link.channel.data.cache.CacheBlob;

/**
 * Request and response messages exchanged with the ability core.
 */
public class Messages extends AbilityMessage {

    /**
     * Only the id is set here. sequence, timestamp, length and payload are public and stay 0 or
     * null until whoever fills the packet assigns them, and payload is held by reference.
     */
    public static class DataPacket extends Messages.AbilityRequest {

        public long sequence;
        public long timestamp;
        /**
         * length is separate from payload.length, and nothing here keeps the two equal.
         */
        public int length;
        public byte[] payload;

        public DataPacket() {
            setId(13571);
        }
    }

    /**
     * The int argument is not kept in a field but goes into the result slot, as in every
     * single-argument request down to StopRequest. Each Set id is its Get id plus 260: 12338 and
     * 12598 for mode, 12337 and 12597 for level.
     */
    public static class GetModeRequest extends Messages.AbilityRequest {
        public GetModeRequest(int category) {
            setId(12338);
            setResult(category);
        }
    }

    public static class SetModeRequest extends Messages.AbilityRequest {
        public SetModeRequest(int category) {
            setResult(category);
            setId(12598);
        }
    }

    public static class GetLevelRequest extends Messages.AbilityRequest {
        public GetLevelRequest(int category) {
            setId(12337);
            setResult(category);
        }
    }

    public static class SetLevelRequest extends Messages.AbilityRequest {
        public SetLevelRequest(int category) {
            setResult(category);
            setId(12597);
        }
    }

    /**
     * ResetRequest (12336) sits next to the Get ids, while StopRequest (12806) falls among the
     * response-sharing ids near 12800 without sharing any of them.
     */
    public static class ResetRequest extends Messages.AbilityRequest {
        public ResetRequest(int category) {
            setId(12336);
            setResult(category);
        }
    }

    public static class StopRequest extends Messages.AbilityRequest {
        public StopRequest(int category) {
            setResult(category);
            setId(12806);
        }
    }

    /**
     * NamedValueRequest, CountRequest, AddressTypeRequest and PinRequest share one shape: the
     * first int goes to the result slot, the id is fixed at 12595, 12592, 12594 and 12593
     * respectively, and the rest sit in private fields with no getter in this class.
     */
    public static class NamedValueRequest extends Messages.AbilityRequest {

        private String name;
        private int value = 0;

        public NamedValueRequest(int state, String name, int value) {
            setResult(state);
            setId(12595);
            this.name = name;
            this.value = value;
        }
    }

    public static class CountRequest extends Messages.AbilityRequest {

        private int count = 0;

        public CountRequest(int state, int count) {
            setResult(state);
            this.count = count;
            setId(12592);
        }
    }

    public static class AddressTypeRequest extends Messages.AbilityRequest {

        private String address = null;
        private int addressType = 0;

        public AddressTypeRequest(int state, String address, int addressType) {
            setResult(state);
            setId(12594);
            this.address = address;
            this.addressType = addressType;
        }
    }

    public static class PinRequest extends Messages.AbilityRequest {

        private String address = null;
        private int pinType = 0;

        public PinRequest(int state, String address, int pinType) {
            setResult(state);
            setId(12593);
            this.address = address;
            this.pinType = pinType;
        }
    }

    /**
     * Each warning pairs one id with one constant result. Ids 12673 to 12676 carry
     * -100 to -103, and 12677 and 12678 both carry 0.
     */
    public static class LowTemperatureStopChargingWarning extends Messages.AbilityRequest {
        public LowTemperatureStopChargingWarning() {
            setId(12678);
            setResult(0);
        }
    }

    public static class OverheatStopChargingWarning extends Messages.AbilityRequest {
        public OverheatStopChargingWarning() {
            setId(12677);
            setResult(0);
        }
    }

    public static class BatteryOverheatPowerOffWarning extends
    Messages.AbilityRequest {
        public BatteryOverheatPowerOffWarning() {
            setId(12673);
            setResult(-100);
        }
    }

    public static class LowBatteryPowerOffWarning extends
    Messages.AbilityRequest {
        public LowBatteryPowerOffWarning() {
            setId(12674);
            setResult(-101);
        }
    }

    public static class BatteryOverheatWarning extends
    Messages.AbilityRequest {
        public BatteryOverheatWarning() {
            setId(12675);
            setResult(-102);
        }
    }

    public static class LowTemperatureWarning extends
    Messages.AbilityRequest {
        public LowTemperatureWarning() {
            setId(12676);
            setResult(-103);
        }
    }

    /**
     * The warnings from 12688 to 12699 follow one step rule after the first. 12689 carries -20,
     * and each next id adds one while the result drops by one, ending at 12699 with -30; 12688
     * alone carries -1.
     */
    public static class PrintGeneralErrorWarning extends
    Messages.AbilityRequest {
        public PrintGeneralErrorWarning() {
            setId(12688);
            setResult(-1);
        }
    }

    public static class NoPaperWarning extends
    Messages.AbilityRequest {
        public NoPaperWarning() {
            setId(12689);
            setResult(-20);
        }
    }

    public static class JammedWarning extends
    Messages.AbilityRequest {
        public JammedWarning() {
            setId(12690);
            setResult(-21);
        }
    }

    public static class ImageErrorWarning extends
    Messages.AbilityRequest {
        public ImageErrorWarning() {
            setId(12691);
            setResult(-22);
        }
    }

    public static class CoverOpenedWarning extends
    Messages.AbilityRequest {
        public CoverOpenedWarning() {
            setId(12692);
            setResult(-23);
        }
    }
    public static class InvalidPaperWarning extends
    Messages.AbilityRequest {
        public InvalidPaperWarning() {
            setId(12693);
            setResult(-24);
        }
    }
    public static class GetPaperErrorWarning extends
    Messages.AbilityRequest {
        public GetPaperErrorWarning() {
            setId(12694);
            setResult(-25);
        }
    }
    public static class PrinterHeadOverheatWarning extends
    Messages.AbilityRequest {
        public PrinterHeadOverheatWarning() {
            setId(12695);
            setResult(-26);
        }
    }
    public static class BatteryLowForPrintWarning extends
    Messages.AbilityRequest {
        public BatteryLowForPrintWarning() {
            setId(12696);
            setResult(-27);
        }
    }
    public static class PrinterHeadLowTemperatureWarning extends
    Messages.AbilityRequest {
        public PrinterHeadLowTemperatureWarning() {
            setId(12697);
            setResult(-28);
        }
    }
    public static class HardwareErrorWarning extends
    Messages.AbilityRequest {
        public HardwareErrorWarning() {
            setId(12698);
            setResult(-29);
        }
    }
    public static class EjectingPaperWarning extends
    Messages.AbilityRequest {
        public EjectingPaperWarning() {
            setId(12699);
            setResult(-30);
        }
    }

    /**
     * The notices with ids 12768 to 12773 (ZeroRequest, TemperatureChange, PaperStatusChange,
     * PowerOffInfo, PowerOffCancel, TotalPrintedChange) all fix the result at 0, so their data
     * travels only in their own fields.
     */
    public static class PowerOffCancel extends Messages.AbilityRequest {
        public PowerOffCancel() {
            setResult(0);
            setId(12772);
        }
    }

    public static class PowerOffInfo extends Messages.AbilityRequest {

        private int timeout = 0;
        private int interval = 0;

        /**
         * timeout and interval are stored unchecked, so zero or negative values pass through to
         * the getters as given.
         */
        public PowerOffInfo(int timeout, int interval) {
            setResult(0);
            setId(12771);
            this.timeout = timeout;
            this.interval = interval;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getInterval() {
            return interval;
        }
    }

    public static class PaperStatusChange extends Messages.AbilityRequest {

        private boolean enabled = false;

        public PaperStatusChange(boolean enabled) {
            setId(12770);
            setResult(0);
            this.enabled = enabled;
        }
    }

    /**
     * The battery level and charging travel in their own fields, separate from the result, which
     * stays 0.
     */
    public static class BatteryStatusChange extends
    Messages.AbilityRequest {

        private int level = 0;
        private boolean charging = false;

        public BatteryStatusChange(int level, boolean charging) {
            setId(12672);
            setResult(0);
            this.level = level;
            this.charging = charging;
        }

        public boolean isCharging() {
            return charging;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * TotalPrintedChange (12773) is a different id from TotalPrintedRequest and
     * TotalPrintedResponse, which share 12805, so code that matches on id sees them as unrelated
     * messages.
     */
    public static class TotalPrintedChange extends Messages.AbilityRequest {

        private int value = 0;

        public TotalPrintedChange(int value) {
            setId(12773);
            setResult(0);
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class ZeroRequest extends Messages.AbilityRequest {
        public ZeroRequest() {
            setId(12768);
            setResult(0);
        }
    }

    /**
     * TemperatureChange (12769) likewise stands apart from TemperatureRequest and
     * TemperatureResponse, which share 12803.
     */
    public static class TemperatureChange extends Messages.AbilityRequest {

        private int value = 0;

        public TemperatureChange(int value) {
            setId(12769);
            setResult(0);
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Receives incoming DataPacket objects; RegisterResponse exposes one through getCallback.
     */
    public static interface ChannelCallback {
        void onData(Messages.DataPacket data);
    }

    public static class RegisterResponse extends
    Messages.AbilityResponse {
        private ChannelCallback callback;

        public ChannelCallback getCallback() {
            return callback;
        }
    }

    public static class ErrorResponse extends Messages.AbilityResponse
    {
        private int code;
        private String message;
        public String getMessage()
        {
            return this.message;
        }

        public int getCode()
        {
            return this.code;
        }
    }

    public static class StatusResponse extends Messages.AbilityResponse {
        private int status;
        private int code;
        private boolean ready;

        public int getStatus() {
            return status;
        }

        public int getCode() {
            return code;
        }

        public boolean isReady() {
            return ready;
        }
    }

    /**
     * TotalPrintedResponse, TemperatureResponse and PrinterStatusResponse take no arguments and
     * set only their id and commandCode. PrinterStatusResponse adds an enabled flag that starts
     * false and changes only through setEnabled.
     */
    public static class TotalPrintedResponse extends
    Messages.AbilityResponse {
        public TotalPrintedResponse() {
            setId(12805);
            this.commandCode = 275204;
        }
    }

    public static class TemperatureResponse extends
    Messages.AbilityResponse {
        public TemperatureResponse() {
            setId(12803);
            this.commandCode = 275202;
        }
    }

    public static class PrinterStatusResponse extends
    Messages.AbilityResponse {

        boolean enabled = false;

        public PrinterStatusResponse() {
            setId(12801);
            this.commandCode = 275200;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * key is kept by reference, while PrintPacket and FwTransferResponse copy their arrays. Later
     * changes to the caller's array show through getKey.
     */
    public static class DeviceInfoResponse extends
    Messages.AbilityResponse {

        private String name = null;
        private String address = null;
        private String serial = null;
        private byte[] key = null;

        public DeviceInfoResponse(String name, String address, String serial, byte[] key) {
            setId(12800);
            this.commandCode = 276224;
            this.name = name;
            this.address = address;
            this.serial = serial;
            this.key = key;
        }

        public String getName() {
            return this.name;
        }

        public String getAddress() {
            return this.address;
        }

        public String getSerial() {
            return this.serial;
        }

        public byte[] getKey()
        {
            return this.key;
        }
    }

    /**
     * The first int goes to the result slot, and the four values are kept in order in private
     * fields under id 12804.
     */
    public static class MultiValueRequest extends Messages.AbilityRequest {

        private int first = 0;
        private int second = 0;
        private int third = 0;
        private int fourth = 0;

        public MultiValueRequest(int type, int first, int second, int third,
                int fourth) {
            setResult(type);
            setId(12804);
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * Shares id 12803 with TemperatureResponse; a request and a response with the same id are told
     * apart only by class. The same holds for 12805, 12801, 12800, 12288, 12290, 12291, 12304,
     * 12305, 12306 and 12321.
     */
    public static class TemperatureRequest extends
    Messages.AbilityRequest {

        private int value = 0;

        public TemperatureRequest(int type, int value) {
            setResult(type);
            setId(12803);
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static class TotalPrintedRequest extends
    Messages.AbilityRequest {

        private int value = 0;

        public TotalPrintedRequest(int type, int value) {
            setResult(type);
            setId(12805);
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static class FlagRequest extends Messages.AbilityRequest {

        private int value = 0;
        private boolean flag = false;

        public FlagRequest(int type, int value, boolean flag) {
            setResult(type);
            setId(12802);
            this.value = value;
            this.flag = flag;
        }
    }

    /**
     * low and high start at -1, but the constructor always overwrites them with its arguments, so
     * the getters never show the defaults.
     */
    public static class PrinterStatusRequest extends Messages.AbilityRequest {

        private int low = -1;
        private int high = -1;

        public PrinterStatusRequest(int type, int low, int high) {
            setResult(type);
            setId(12801);
            this.low = low;
            this.high = high;
        }

        public int getLow() {
            return this.low;
        }

        public int getHigh() {
            return this.high;
        }
    }

    public static class PairRequest extends Messages.AbilityRequest {

        private int first = 0;
        private int second = 0;

        public PairRequest(int type, int first, int second) {
            setResult(type);
            setId(12807);
            this.first = first;
            this.second = second;
        }
    }

    /**
     * The fields are declared second-first, but the constructor assigns each one by name, so first
     * and second hold their matching arguments.
     */
    public static class ValuePairRequest extends Messages.AbilityRequest {

        private int second = 0;
        private int first;

        public ValuePairRequest(int type, int first, int second) {
            setResult(type);
            setId(12816);
            this.first = first;
            this.second = second;
        }
    }

    public static class PairResponse extends Messages.AbilityResponse {

        private int first;
        private int second;

        public int getFirst() {
            return this.first;
        }

        public int getSecond() {
            return this.second;
        }
    }

    /**
     * When category is 0, the value argument is dropped and value stays -1; otherwise it is kept.
     * TimedRequest(0, t, 5) holds -1 and TimedRequest(1, t, 5) holds 5, while timestamp is kept in
     * both.
     */
    public static class TimedRequest extends Messages.AbilityRequest {

        private long timestamp = 0;
        private int value = -1;

        public TimedRequest(int category, long timestamp, int value) {
            setResult(category);
            setId(12530);
            this.timestamp = timestamp;

            if (category != 0) {
                this.value = value;
            }
        }
    }

    /**
     * Same rule as TimedRequest under id 12529: for category 0, value stays -1 whatever is passed.
     */
    public static class TimedAckRequest extends Messages.AbilityRequest {

        private long timestamp = 0;
        private int value = -1;

        public TimedAckRequest(int category, long timestamp, int value) {
            setResult(category);
            setId(12529);
            this.timestamp = timestamp;

            if (category != 0) {
                this.value = value;
            }
        }
    }

    /**
     * The CacheBlob made by the field initializer is replaced by the constructor argument on every
     * construction, even when that argument is null.
     */
    public static class CacheRequest extends Messages.AbilityRequest {

        private CacheBlob cache = new CacheBlob();

        public CacheRequest(int category, CacheBlob cache) {
            setResult(category);
            setId(12528);
            this.cache = cache;
        }
    }

    public static class TimeResponse extends Messages.AbilityResponse {

        private int hour;
        private int minute;

        public int getHour() {
            return this.hour;
        }

        public int getMinute() {
            return this.minute;
        }
    }

    /**
     * Holds its outcome in its own done and result fields: isDone stays false and getResult
     * returns 0 until setResult is called.
     */
    public static class PrintPacket extends Messages.AbilityResponse {

        private int totalSize = 0;
        private int sequence = 0;
        private int count = 0;
        private int status = 0;
        private byte[] payload = null;
        private byte[] input = null;

        private boolean done = false;
        private int result = 0;

        /**
         * The id and commandCode are set before the check, so a rejected packet still carries
         * them, and input must be non-null because its length is read there. A totalSize of zero
         * or less, or one above input.length, is only logged: every other field keeps its default,
         * payload and input stay null, and getPayloadLength then throws NullPointerException.
         * Otherwise payload is copied whole and input is cut to totalSize, so totalSize 100 with a
         * 120-byte input keeps bytes 0 to 99.
         */
        public PrintPacket(int totalSize, int sequence, int count, int status, byte[] payload, byte[] input) {
            setId(12288);
            this.commandCode = 274688;

            if (totalSize <= 0 || input.length < totalSize){
                AbilityMessage.log("Invalid parameter: [totalSize] " + totalSize + ", [inputDataLen] " + input.length);
            }else{
                this.totalSize = totalSize;
                this.sequence = sequence;
                this.count = count;
                this.status = status;
                this.payload = new byte[payload.length];
                System.arraycopy(payload, 0, this.payload, 0, payload.length);
                this.input = new byte[this.totalSize];
                System.arraycopy(input, 0, this.input, 0, this.totalSize);
            }
        }

        public int getTotalSize() {
            return this.totalSize;
        }

        public int getSequence() {
            return this.sequence;
        }

        public int getCount() {
            return this.count;
        }

        public int getStatus() {
            return this.status;
        }

        /**
         * getPayload and getInput hand out the packet's own copies, so writing through them
         * changes the packet.
         */
        public byte[] getPayload() {
            return this.payload;
        }

        public int getPayloadLength() {
            return this.payload.length;
        }

        public byte[] getInput() {
            return this.input;
        }

        public boolean isDone() {
            return this.done;
        }

        public int getResult() {
            return this.result;
        }

        /**
         * Recording any result, 0 included, marks the packet done.
         */
        public void setResult(int result) {
            this.done = true;
            this.result = result;
        }
    }

    public static class ErrorEvent extends Messages.AbilityRequest {

        public ErrorEvent(int category) {
            setResult(category);
            setId(12288);
        }
    }

    public static class CancelResponse extends
    Messages.AbilityResponse {
        public CancelResponse() {
            setId(12290);
            this.commandCode = 274693;
        }
    }

    public static class CancelRequest extends Messages.AbilityRequest {
        public CancelRequest(int category) {
            setResult(category);
            setId(12290);
        }
    }

    /**
     * 12289 sits between ErrorEvent's 12288 and CancelRequest's 12290, but unlike those two it has
     * no response class sharing it.
     */
    public static class RetryRequest extends Messages.AbilityRequest {
        public RetryRequest(int category) {
            setResult(category);
            setId(12289);
        }
    }

    /**
     * interval starts at 1 and has no setter, so getInterval returns 1 for every instance; only
     * count comes from the constructor.
     */
    public static class PrintImageResponse extends
    Messages.AbilityResponse {

        private int count = 0;
        private int interval = 1;

        public PrintImageResponse(int count) {
            setId(12291);
            this.commandCode = 274691;
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }

        public int getInterval() {
            return this.interval;
        }
    }

    public static class PrintImageRequest extends Messages.AbilityRequest {
        private int value = 0;

        public PrintImageRequest(int category, int value) {
            setResult(category);
            setId(12291);
            this.value = value;
        }
    }

    public static class FwTransferResponse extends
    Messages.AbilityResponse {
        private int totalSize = 0;
        private int flags = 0;
        private int version = 0;
        private byte[] data = null;
        private byte[] input = null;

        /**
         * Applies the same check as PrintPacket. A totalSize of zero or less, or one above
         * input.length, is only logged, which leaves data and input null, so getDataLength throws.
         * A valid call copies data whole and the first totalSize bytes of input.
         */
        public FwTransferResponse(int totalSize, int flags, int version,
                byte[] data, byte[] input) {
            setId(12304);
            this.commandCode = 274752;

            if (totalSize <= 0 || input.length < totalSize) {
                AbilityMessage.log("Invalid parameter: [totalSize] " + totalSize + ", [inputDataLen] " + input.length);
            } else {
                this.totalSize = totalSize;
                this.flags = flags;
                this.version = version;
                this.data = new byte[data.length];
                System.arraycopy(data, 0, this.data, 0, data.length);
                this.input = new byte[this.totalSize];
                System.arraycopy(input, 0, this.input, 0, this.totalSize);
            }
        }

        public int getTotalSize() {
            return totalSize;
        }

        public int getVersion() {
            return version;
        }

        /**
         * Returns the instance's own copy, so changes made through it alter the stored data.
         */
        public byte[] getData() {
            return data;
        }

        public int getDataLength() {
            return data.length;
        }

        public byte[] getInput() {
            return input;
        }
    }

    public static class FwTransferRequest extends Messages.AbilityRequest {
        public FwTransferRequest(int category) {
            setResult(category);
            setId(12304);
        }
    }

    public static class NakResponse extends Messages.AbilityResponse {
        public NakResponse() {
            setId(12305);
            this.commandCode = 274756;
        }
    }

    public static class NakRequest extends Messages.AbilityRequest {
        public NakRequest(int category) {
            setResult(category);
            setId(12305);
        }
    }

    public static class AckResponse extends Messages.AbilityResponse {
        public AckResponse() {
            setId(12306);
            this.commandCode = 274755;
        }
    }

    public static class AckRequest extends Messages.AbilityRequest {
        public AckRequest(int category) {
            setResult(category);
            setId(12306);
        }
    }

    public static class IndexResponse extends Messages.AbilityResponse {

        private int index;

        public int getIndex() {
            return index;
        }
    }

    public static class ParamRequest extends Messages.AbilityRequest {
        private int value = 0;

        public ParamRequest(int category, int value) {
            setResult(category);
            setId(12320);
            this.value = value;
        }
    }

    public static class GenericResponse extends Messages.AbilityResponse {
        public GenericResponse() {
            setId(12321);
            this.commandCode = 274848;
        }
    }

    public static class GenericRequest extends Messages.AbilityRequest {
        public GenericRequest(int category) {
            setResult(category);
            setId(12321);
        }
    }

    /**
     * status and reason are kept in their own fields while the result is fixed at 0. A
     * TaskProgress built directly always reports result 0, and VerifyWarning is the subclass that
     * overwrites it.
     */
    public static class TaskProgress extends Messages.AbilityRequest {

        private int status = -1;
        private int reason = 0;

        public TaskProgress(int status, int reason) {
            setId(12544);
            setResult(0);
            this.status = status;
            this.reason = reason;
        }

        public int getStatus() {
            return status;
        }

        public int getReason() {
            return reason;
        }
    }

    /**
     * The printer's check of the image (4512) or firmware (4513) it received. Result 0 means the
     * data is whole; otherwise detail carries the printer's own code for the failure.
     */
    public static class VerifyRequest extends Messages.AbilityRequest {

        private int detail = 0;

        /**
         * The only constructor that takes its id from the caller; nothing here checks that id.
         */
        public VerifyRequest(int id, int result, int detail) {
            setId(id);
            setResult(result);
            this.detail = detail;
        }

        public int getDetail() {
            return detail;
        }
    }

    /**
     * A failed image check, told to the app as progress status -1 so that whoever waits for the
     * transfer sees it end. The result carries the printer's result code.
     */
    public static class VerifyWarning extends TaskProgress {

        private int detail = 0;
        private boolean image = false;

        /**
         * super sets id 12544, result 0, status -1 and reason 100, and setResult then replaces the
         * 0 with the given result. This class keeps detail in a field of its own, apart from
         * VerifyRequest's.
         */
        public VerifyWarning(int result, int detail, boolean image) {
            super(-1, 100);
            setResult(result);
            this.detail = detail;
            this.image = image;
        }
    }

    /**
     * PrintImageDone, ClearImageBufferDone and CancelImageSendingDone take ids 12545 to 12547 in
     * that order, and each stores its first argument as the result. Only PrintImageDone also keeps
     * a code and an accepted flag.
     */
    public static class PrintImageDone extends Messages.AbilityRequest {

        private int code = 0;
        private boolean accepted = false;

        public PrintImageDone(int category, int code, boolean accepted) {
            setId(12545);
            setResult(category);
            this.code = code;
            this.accepted = accepted;
        }

        public boolean isAccepted() {
            return accepted;
        }
    }

    public static class ClearImageBufferDone extends Messages.AbilityRequest {
        public ClearImageBufferDone(int category) {
            setId(12546);
            setResult(category);
        }
    }

    public static class CancelImageSendingDone extends Messages.AbilityRequest {
        public CancelImageSendingDone(int category) {
            setId(12547);
            setResult(category);
        }
    }

    /**
     * The result is fixed at 0 and both key values are read back through the getters; the -1
     * default of keyId is always overwritten.
     */
    public static class KeyRequest extends Messages.AbilityRequest {
        private int keyId = -1;
        private int keyType = 0;

        public KeyRequest(int keyId, int keyType) {
            setId(12560);
            setResult(0);
            this.keyType = keyType;
            this.keyId = keyId;
        }

        public int getKeyId() {
            return this.keyId;
        }

        public int getKeyType() {
            return this.keyType;
        }
    }

    /**
     * CancelFwSendingDone, UpgradeFwProgress, UpgradeFwDone and StartSendImageFailed use ids 12561
     * to 12564 in that order and carry only their argument in the result slot.
     */
    public static class CancelFwSendingDone extends Messages.AbilityRequest {
        public CancelFwSendingDone(int category) {
            setId(12561);
            setResult(category);
        }
    }

    public static class UpgradeFwProgress extends Messages.AbilityRequest {
        public UpgradeFwProgress(int category) {
            setId(12562);
            setResult(category);
        }
    }

    public static class ScanResultResponse extends Messages.AbilityResponse {
        private String address;
        private int rssi;

        public String getAddress(){
            return address;
        }

        public int getRssi(){
            return rssi;
        }
    }

    public static class UpgradeFwDone extends Messages.AbilityRequest {
        public UpgradeFwDone(int category) {
            setId(12563);
            setResult(category);
        }
    }

    public static class StartSendImageFailed extends Messages.AbilityRequest {
        public StartSendImageFailed(int category) {
            setId(12564);
            setResult(category);
        }
    }

    /**
     * All eight values are stored as passed, with no copying or null checks, and key is held by
     * reference rather than copied.
     */
    public static class DeviceInfoRequest extends Messages.AbilityRequest {

        private String deviceName=null;
        private String address=null;
        private String serial=null;
        private String model=null;
        private String firmware=null;
        private String hardware=null;
        private byte[] key=null;
        private boolean encrypted=false;

        public DeviceInfoRequest(int category, String deviceName,String address,String serial,String model,String firmware,String hardware, byte[] key, boolean encrypted) {
            setResult(category);
            setId(12800);
            this.deviceName=deviceName;
            this.address=address;
            this.serial=serial;
            this.model=model;
            this.firmware=firmware;
            this.hardware=hardware;
            this.key=key;
            this.encrypted=encrypted;
        }


        public String getDeviceName()
        {
            return this.deviceName;
        }

        public String getAddress()
        {
            return this.address;
        }

        public String getSerial()
        {
            return this.serial;
        }

        public String getModel()
        {
            return this.model;
        }

        public String getFirmware()
        {
            return this.firmware;
        }

        public String getHardware()
        {
            return this.hardware;
        }
    }
}
