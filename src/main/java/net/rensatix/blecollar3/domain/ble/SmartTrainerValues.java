/*
 * Holds the GATT service, characteristic and descriptor UUIDs as lower-case strings, which
 * CollarCommander matches against UUID.toString. It also builds the fixed byte commands
 * CollarCommander writes, and each builder starts its message with 0x55.
 */
package net.rensatix.blecollar3.domain.ble;

public class SmartTrainerValues  {

    public static final String DEVICE_NAME = "RensaTix Smart Dog Trainer";

    public static final String SERVICE_GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb"; //GAP
    public static final String CHARACTERISTIC_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";

    public static final String SERVICE_DEVICE_INFORMATION= "0000180a-0000-1000-8000-00805f9b34fb"; //DIS
    public static final String CHARACTERISTIC_MFG_NAME= "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_MODEL_NUMBER= "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_SERIAL_NUMBER= "0000180a-0000-1000-8000-00805f9b34fb";

    public static final String SERVICE_COMMANDS = "0bd51666-e7cb-469b-8e4d-2742f1ba77cc"; //command service
    public static final String CHARACTERISTIC_CORRECTION_COMMAND = "e7add780-b042-4876-aae1-112855353cc1";
    public static final String CHARACTERISTIC_UART_PIN_PROTECT = "0e7ad781-b043-4877-aae2-112855353cc3";
    public static final String CHARACTERISTIC_UART_AUTHEN_DATA = "0e7ad781-b043-4877-aae2-112855353cc2";

    public static final String SERVICE_BATTERY = "52534300-6822-5570-6886-123456789000"; //battery service
    public static final String CHARACTERISTIC_BATTERY_LEVEL = "52534300-6822-5570-6886-123456789abc";
    public static final String CHARACTERISTIC_BATTERY_LEVEL_NAME = "00002901-0000-1000-8000-00805f9b34fb";//get characteristic name battery

    /**
     * The standard Client Characteristic Configuration descriptor, which CollarCommander passes
     * for both notification and indication subscriptions.
     */
    public static final String DESCRIPTOR_NOTIFICATIONS = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Any level outside 1..15, including 0 and negatives, falls back to 1 instead of failing.
     * Level 5 gives a last byte of 53, while level 20 becomes 1 and gives 49. A new array is
     * returned on each call.
     */
    public static byte[] getStaticCorrectionMsg(int level) {
        if (level < 1 || level > 15)
            level = 1;                              // Default Level to 1
        byte[] msg = new byte[6];
        msg[0] = (byte) 0x55;           // leading byte
        msg[1] = (byte) 0x36;           // '6'
        msg[2] = (byte) 0x31;           // '1'
        msg[3] = (byte) 0x32;           // '2'
        msg[4] = (byte) 0x33;           // '3'
        msg[5] = (byte) (48 + level);   // Level 1 is ascii 49 to Level 15 is ascii 63 - 48 maps the intensity to valid ascii byte
        return msg;
    }

    /**
     * Shares the static message's first three bytes but has fixed tail bytes and no level.
     * ContinuousVibrationTask writes it each tick.
     */
    public static byte[] getVibrateCorrectionMsg() {
        byte[] msg = new byte[6];
        msg[0] = (byte) 0x55;           // leading byte
        msg[1] = (byte) 0x36;           // '6'
        msg[2] = (byte) 0x31;           // '1'
        msg[3] = (byte) 0x33;           // '3'
        msg[4] = (byte) 0x33;           // '3'
        msg[5] = (byte) 0x30;           // '0'
        return msg;
    }

    /**
     * Fixed message with the same three leading bytes; ContinuousToneTask writes it to
     * CORRECTION_COMMAND each tick.
     */
    public static byte[] getGoodToneMsg() {
        byte[] msg = new byte[6];
        msg[0] = (byte) 0x55;           // leading byte
        msg[1] = (byte) 0x36;           // '6'
        msg[2] = (byte) 0x31;           // '1'
        msg[3] = (byte) 0x31;           // '1'
        msg[4] = (byte) 0x31;           // '1'
        msg[5] = (byte) 0x30;           // '0'
        return msg;
    }

    /**
     * Written to PIN_PROTECT once both subscriptions are confirmed. Its 0x30 or 0x31 result is
     * handled in the PIN_PROTECT case of CollarCommander.onCharacteristicChanged.
     */
    public static byte[] getPinProtectRequest() {
        byte[] msg = new byte[3];
        msg[0] = (byte) 0x55;
        msg[1] = (byte) 0x33;
        msg[2] = (byte) 0x3d;
        return msg;
    }
}
