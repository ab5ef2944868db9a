/*
 * Drives a BLE collar through a BleCommander. It opens the link, walks a fixed
 * subscribe-then-write handshake to learn the PIN state and to authorize, reads battery and RSSI,
 * and sends repeating correction commands. Each overridden BleCommander callback updates the
 * shared flags here and then forwards a simpler event to the IHandleCollarCommanderEvents handler
 * given to connect. Continuous static, vibration and tone each run as a TimerTask on one shared
 * Timer, and static is paired with a one-shot cutoff task. While forceReconnection is true, a
 * Handler loop retries connect once a second after a disconnect.
 */
package net.rensatix.blecollar3.domain.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.telnovo.rscbaselibrary.data.logging.MobileLogger;
import com.teldalix.ble.BleCommander;
import com.teldalix.ble.IHandleBleCommanderEvents;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import net.rensatix.blecollar3.application.ThisApplication;
import net.rensatix.blecollar3.domain.preferences.Preferences;

public class CollarCommander implements IHandleBleCommanderEvents {

    /**
     * Initial delay in milliseconds before the first tick of a continuous task, so the first
     * command goes out as soon as the task is scheduled.
     */
    private static final long stimDelay = 0L;
    /**
     * Used as the repeat period in milliseconds for all three continuous tasks, which gives about
     * three ticks per second.
     */
    private static final long stimFreq = 333L;
    /**
     * Continuous static is cancelled this many milliseconds after it starts. Ticks fall at 0, 333,
     * 666 ms and so on, so ticks 0 to 31 (the last at 10,323 ms) fit before the cutoff: about 32
     * static commands per start.
     */
    private static final long safetyCutoffTime = 10500L;

    private final Vibrator vibe;
    private final Timer timer;
    private final Preferences preferences;
    private final MobileLogger mobileLogger;
    private final BleCommander bleCommander;
    private IHandleCollarCommanderEvents eventHandler;
    private BluetoothDevice collar;
    private ContinuousStaticTask staticTask;
    private ContinuousVibrationTask vibrateTask;
    private ContinuousToneTask toneTask;
    private SafetyCutoffTask safetyTask;
    private int batteryLevel;
    private boolean isAuthorized = false;
    /**
     * Set from outside. When true, onDeviceDisconnected starts the one-second reconnect loop, and
     * onConnectionSucceeded reports onRequireReconnect if that loop was running.
     */
    public boolean forceReconnection = false;
    private Boolean readRssiStarted = false;
    /**
     * Set by the PIN_PROTECT subscription acknowledgment, so the following AUTHEN_DATA
     * acknowledgment writes the PIN protect request once. It is cleared when used and on each
     * connect.
     */
    private Boolean sendPinProtectCharacteristic = false;
    /**
     * Set by requestSerialNumber, so the next AUTHEN_DATA subscription acknowledgment writes the
     * three-byte command. It is cleared when used and on each connect.
     */
    private Boolean sendRequestSerialNumberCharacteristic = false;
    private static final long VIBRATE_TIME = 50;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs CollarCommander, and the reconnect runnable runs there.
     */
    private final Handler handlerReconnection = new Handler();
    // Retries the connection every second until it is stopped
    private final Runnable runnableReconnection = new Runnable() {
        @Override
        public void run() {
            try {
                // Skips the attempt while a link is up or in progress, so a slow connect is not
                // restarted every second. It reuses the last handler and device given to connect.
                if (!bleCommander.isConnected() && !bleCommander.isConnecting())
                    connect(ThisApplication.getAppContext(), eventHandler, collar);
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.e(CollarCommander.class.getName(), exception.getLocalizedMessage());
            } finally {
                // Reposting in finally keeps the loop alive even when connect throws. Only
                // stopReconnection or the removeCallbacks in onDeviceDisconnected ends it.
                handlerReconnection.postDelayed(this, 1000);
            }
        }
    };

    public CollarCommander(BleCommander bleCommander, Preferences preferences, MobileLogger mobileLogger) {
        this.bleCommander = bleCommander;
        this.preferences = preferences;
        this.mobileLogger = mobileLogger;

        timer = new Timer();
        // Vibrator from the application context; each continuous tick buzzes the local device for
        // VIBRATE_TIME ms.
        vibe = (Vibrator) ThisApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Only starts the link. The result arrives later through onConnectionSucceeded,
     * onConnectionAttemptFailed or onConnectionAttemptedTimedOut.
     */
    public void connect(Context context, IHandleCollarCommanderEvents eventHandler, BluetoothDevice collar) {
        mobileLogger.logDebugEvent(this, "connect");

        // When already connected it returns before storing eventHandler and collar, so the
        // arguments of this call are ignored in that case.
        if (isConnected())
            return;
        // Clearing both pending-write flags stops a request left over from an earlier session from
        // firing on the new session's subscription acknowledgments.
        sendRequestSerialNumberCharacteristic = false;
        sendPinProtectCharacteristic = false;
        mobileLogger.logInfoEvent(this, "Attempting to Connect");
        this.eventHandler = eventHandler;
        this.collar = collar;
        this.bleCommander.connect(context, this.collar, this);
    }

    public void disconnect() {
        mobileLogger.logDebugEvent(this, "disconnect");
        bleCommander.disconnect();
    }

    public void setEventHandler(IHandleCollarCommanderEvents eventHandler) {
        mobileLogger.logDebugEvent(this, "setEventHandler");
        this.eventHandler = eventHandler;
    }

    /**
     * Stops static and its cutoff timer, then notifies the handler. When reached from
     * SafetyCutoffTask, this runs on the Timer thread, not on the thread that started static.
     */
    public synchronized void safetyCutoff() {
        mobileLogger.logDebugEvent(this, "safetyCutoff");
        stopContinuousStatic();
        eventHandler.onSafetyCutoff();
    }

    public Boolean hasReadRssiStarted(){
        return readRssiStarted;
    }

    public synchronized void startContinuousStatic() {
        mobileLogger.logDebugEvent(this, "startContinuousStatic");
        // Stopping every correction first means a new start replaces whatever mode was running and
        // restarts the 10.5 s cutoff window from zero.
        stopContinuousCorrection();

        if (staticTask == null && safetyTask == null) {
            // New task objects are created each time because Timer throws IllegalStateException
            // when asked to schedule a cancelled TimerTask.
            staticTask = new ContinuousStaticTask();
            safetyTask = new SafetyCutoffTask();

            timer.scheduleAtFixedRate(staticTask, stimDelay, stimFreq);
            // One-shot task. When it fires it calls safetyCutoff, which cancels the static task.
            timer.schedule(safetyTask, safetyCutoffTime);
        }
    }

    public synchronized void stopContinuousStatic() {
        mobileLogger.logDebugEvent(this, "stopContinuousStatic");
        if (staticTask != null) {
            staticTask.cancel();
            staticTask = null;
        }

        if (safetyTask != null) {
            safetyTask.cancel();
            safetyTask = null;
        }
    }

    /**
     * Works like startContinuousStatic but has no cutoff task, so vibration repeats until it is
     * stopped, replaced or the device disconnects.
     */
    public void startContinuousVibration() {
        mobileLogger.logDebugEvent(this, "startContinuousVibration");
        stopContinuousCorrection();

        if (vibrateTask == null) {
            vibrateTask = new ContinuousVibrationTask();
            timer.scheduleAtFixedRate(vibrateTask, stimDelay, stimFreq);
        }
    }

    public void stopContinuousVibration() {
        mobileLogger.logDebugEvent(this, "stopContinuousVibration");
        if (vibrateTask != null) {
            vibrateTask.cancel();
            vibrateTask = null;
        }
    }

    /**
     * Also repeats without a cutoff, writing the tone command each tick.
     */
    public void startContinuousTone() {
        if (mobileLogger != null)
            mobileLogger.logDebugEvent(this, "startContinuousTone");
        stopContinuousCorrection();

        if (toneTask == null) {
            toneTask = new ContinuousToneTask();
            timer.scheduleAtFixedRate(toneTask, stimDelay, stimFreq);
        }
    }

    public void stopContinuousTone() {
        if (mobileLogger != null)
            mobileLogger.logDebugEvent(this, "stopContinuousTone");
        if (toneTask != null) {
            toneTask.cancel();
            toneTask = null;
        }
    }

    /**
     * Cancels all three modes. Each stop method does nothing when its task is null, so calling
     * this with nothing running has no effect beyond the log.
     */
    public void stopContinuousCorrection() {
        if (mobileLogger != null)
            mobileLogger.logDebugEvent(this, "stopContinuousCorrection");
        stopContinuousStatic();
        stopContinuousTone();
        stopContinuousVibration();
    }

    /**
     * Only issues the read. The value arrives in onCharacteristicRead, which then subscribes to
     * later battery notifications.
     */
    public void beginReadingBattery() {
        if (mobileLogger != null)
            mobileLogger.logDebugEvent(this, "beginReadingBattery");
        if (bleCommander != null) {
            bleCommander.readFromCharacteristic(SmartTrainerValues.SERVICE_BATTERY, SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL);
        }
    }

    /**
     * Writes a nine-byte message to AUTHEN_DATA: three header bytes, the four PIN bytes, then the
     * two checksum bytes. The outcome is handled by the 0x35 and 0x36 cases of
     * onCharacteristicChanged.
     */
    public void setPin(String pin) {
        if (bleCommander == null)
            return;
        mobileLogger.logDebugEvent(this, "setPin");

        byte[] pinBytes = getPinBytes(pin);
        byte[] checksumBytes = getChecksumBytes(pinBytes);

        byte[] msg = new byte[9];

        msg[0] = (byte) 0x55;                   // leading byte
        msg[1] = (byte) 0x39;
        msg[2] = (byte) 0x37;
        msg[3] = pinBytes[0];
        msg[4] = pinBytes[1];
        msg[5] = pinBytes[2];
        msg[6] = pinBytes[3];
        msg[7] = checksumBytes[0];
        msg[8] = checksumBytes[1];

        bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, msg);
    }


    /**
     * Uses the same framing as setPin but sends seven bytes, with a different second header byte
     * and no checksum. The outcomes handled in onCharacteristicChanged are 0x32, 0x33 and 0x34.
     */
    public void authorizePin(String pin) {
        mobileLogger.logDebugEvent(this, "authorizePin");

        mobileLogger.logInfoEvent(this, "Pin to Auth");
        byte[] pinBytes = getPinBytes(pin);
        byte[] msg = new byte[7];

        msg[0] = (byte) 0x55;               // leading byte
        msg[1] = (byte) 0x37;
        msg[2] = (byte) 0x37;
        msg[3] = pinBytes[0];
        msg[4] = pinBytes[1];
        msg[5] = pinBytes[2];
        msg[6] = pinBytes[3];

        bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, msg);
    }

    /**
     * Re-subscribes to AUTHEN_DATA with the flag set, so onDescriptorWriteAcknowledgmentReceived
     * writes the request only after the subscription is confirmed.
     */
    public void requestSerialNumber() {
        mobileLogger.logDebugEvent(this, "requestSerialNumber");
        sendRequestSerialNumberCharacteristic = true;
        bleCommander.subscribeToCharacteristicIndications(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, SmartTrainerValues.DESCRIPTOR_NOTIFICATIONS);
    }

    /**
     * Takes the first four chars and casts each to byte, so only its low eight bits survive. A
     * null pin or one shorter than four chars throws, and extra chars are ignored. For "1234" the
     * result is 49, 50, 51, 52.
     */
    public byte[] getPinBytes(String pin) {
        mobileLogger.logDebugEvent(this, "getPinBytes");
        byte[] pinBytes = new byte[4];

        pinBytes[0] = (byte) pin.charAt(0);
        pinBytes[1] = (byte) pin.charAt(1);
        pinBytes[2] = (byte) pin.charAt(2);
        pinBytes[3] = (byte) pin.charAt(3);

        return pinBytes;
    }

    /**
     * Sums the bytes as signed values and keeps the low 16 bits, high byte first. For "1234" the
     * sum is 202, giving 0x00, 0xCA; a negative sum such as -4 gives 0xFF, 0xFC.
     */
    public byte[] getChecksumBytes(byte[] pinBytes) {
        mobileLogger.logDebugEvent(this, "getChecksumBytes");
        int checksum = 0;
        for (byte pinByte : pinBytes) {
            checksum += pinByte;
        }

        byte[] checksumBytes = new byte[2];
        // ByteBuffer is big-endian by default, so indexes 2 and 3 hold the low 16 bits of the sum.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(checksum);
        byte[] result = b.array();

        checksumBytes[0] = result[2];
        checksumBytes[1] = result[3];

        return checksumBytes;
    }

    public BluetoothClass getBluetoothClass() {
        return (collar != null) ? collar.getBluetoothClass() : null;
    }

    public boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return !(bluetoothAdapter == null || !bluetoothAdapter.isEnabled());
    }

    /**
     * An empty stored address gives false. Otherwise only the address format is checked, not
     * whether the device is reachable.
     */
    public boolean isValidCollarSelected() {
        String address = preferences.getSelectedDeviceAddr();
        if (address.length() > 0)
            return BluetoothAdapter.checkBluetoothAddress(address);

        return false;
    }

    public boolean isConnected() {
        return bleCommander.isConnected();
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public BluetoothDevice getCollarFromAddress(Context context, String address) {
        return bleCommander.getBleDeviceFromAddress(context, address);
    }

    /**
     * The flag is set only when the read actually starts. When not connected, this just logs a
     * warning and the flag keeps its value.
     */
    public void beginReadRssi() {
        if (!bleCommander.isConnected()) {
            mobileLogger.logWarningEvent(this, "the device is not connect, trying to read the rssi");
        } else {
            readRssiStarted = true;
            bleCommander.startReadRssi();
        }
    }

    /**
     * The flag is cleared even when not connected, so hasReadRssiStarted reports false afterwards
     * in both cases.
     */
    public void stopReadRssi() {
        readRssiStarted = false;

        if (!bleCommander.isConnected()) {
            mobileLogger.logWarningEvent(this, "the device is not connect, trying to stop reading the rssi");
        } else {
            bleCommander.stopReadRssi();
        }
    }

    /**
     * Handles only battery-level reads. UUID.toString yields lower case, so this exact comparison
     * relies on the constants being lower case too.
     */
    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        mobileLogger.logDebugEvent(this, "onCharacteristicRead");
        if (characteristic.getUuid().toString().compareTo(SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL) == 0) {
            mobileLogger.logInfoEvent(this, "Received Battery Level Read");
            batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            // Each read subscribes to notifications, so later changes arrive in the BATTERY_LEVEL
            // case of onCharacteristicChanged.
            bleCommander.subscribeToCharacteristicNotifications(SmartTrainerValues.SERVICE_BATTERY, SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL, SmartTrainerValues.DESCRIPTOR_NOTIFICATIONS);
            eventHandler.onBatteryRead(batteryLevel);
        }
    }

    /**
     * Write acknowledgments are ignored; no step here waits on them.
     */
    @Override
    public void onWriteAcknowledgmentReceived(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * The only place isAuthorized becomes true. It stays true until one of the PIN or
     * authorization status indications in onCharacteristicChanged sets it false.
     */
    private void authorizeCollar(String authCode) {
        isAuthorized = true;
        eventHandler.onAuthorizationSucceeded(authCode);
    }

    /**
     * Dispatches by characteristic UUID string. Values for any other characteristic, and status
     * bytes not listed below, are dropped without an event.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        mobileLogger.logDebugEvent(this, "onCharacteristicChanged");
        Log.i("LOG_TAG", "onCharacteristicChanged => uuid: " + characteristic.getUuid());
        switch (characteristic.getUuid().toString()) {
            case SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA:
                byte[] bytes = characteristic.getValue();

                // A 12-byte indication is taken as the authorization code, with '=' characters
                // removed, and is not examined as a status byte.
                if (bytes.length == 12) {
                    authorizeCollar(new String(bytes, StandardCharsets.UTF_8).replace("=", ""));
                    break;
                }

                // For any length other than 12, only the first byte is read, as a status code.
                byte indication = characteristic.getValue()[0];
                mobileLogger.logInfoEvent(this, "Received Authentication Code Indication: " + String.format("0x%02x", indication));
                switch (indication) {
                    case 0x35: // PIN WRITE SUCCEEDED
                        isAuthorized = false;
                        eventHandler.onPinWriteSucceeded();
                        break;
                    case 0x36: // PIN WRITE FAILED
                        isAuthorized = false;
                        eventHandler.onPinWriteFailed();
                        break;
                    case 0x34: // AUTHORIZATION LOCKED OUT
                        isAuthorized = false;
                        eventHandler.onAuthorizationLockedOut();
                        break;
                    case 0x33: // AUTHORIZATION FAILED
                        isAuthorized = false;
                        eventHandler.onAuthorizationFailed();
                        break;
                    // On its own, 0x32 leaves isAuthorized unchanged and does not notify the
                    // handler. The handler hears of success only through authorizeCollar, on a
                    // 12-byte value.
                    case 0x32: // AUTHORIZATION SUCCEEDED - Send Read Serial Number Characteristic
                        requestSerialNumber();
                        break;
                }
                break;
            // Result of the PIN protect request written after both subscriptions; either result
            // clears isAuthorized.
            case SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT:
                byte pinProtectIndication = characteristic.getValue()[0];
                mobileLogger.logInfoEvent(this, "Received Pin Protect Indication: " + String.format("0x%02x", pinProtectIndication));
                switch (pinProtectIndication) {
                    case 0x30: // PIN NOT SET
                        isAuthorized = false;
                        eventHandler.onNoPinDetected();
                        break;
                    case 0x31: // PIN SET
                        isAuthorized = false;
                        eventHandler.onPinDetected();
                        break;
                }
                break;
            case SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL:
                mobileLogger.logInfoEvent(this, "Received Battery Level Subscription");
                // Same signed 16-bit decode at offset 0 as onCharacteristicRead.
                batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                eventHandler.onBatteryRead(batteryLevel);
                break;
        }
    }

    /**
     * Starts the handshake. Subscribing to PIN_PROTECT leads, through
     * onDescriptorWriteAcknowledgmentReceived, to the AUTHEN_DATA subscription and then the PIN
     * protect request.
     */
    @Override
    public void onConnectionSucceeded() {
        mobileLogger.logDebugEvent(this, "onConnectionSucceeded");
        bleCommander.subscribeToCharacteristicIndications(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT, SmartTrainerValues.DESCRIPTOR_NOTIFICATIONS);
        eventHandler.onConnectionSucceeded();
        // A pending reconnect runnable means this success came from the retry loop. The loop is
        // stopped here, after the handler has been told.
        if (handlerReconnection.hasCallbacks(runnableReconnection)) {
            if (forceReconnection)
                eventHandler.onRequireReconnect();
            stopReconnection();
        }
    }

    @Override
    public void onConnectionAttemptFailed() {
        mobileLogger.logDebugEvent(this, "onConnectionAttemptFailed");
        // While the retry loop is pending, failures are not reported, because the loop tries again
        // a second later.
        if (handlerReconnection.hasCallbacks(runnableReconnection))
            return;

        eventHandler.onConnectionAttemptFailed();
    }

    @Override
    public void onConnectionAttemptedTimedOut() {
        mobileLogger.logDebugEvent(this, "onConnectionAttemptedTimedOut");
        eventHandler.onConnectionAttemptTimedOut();
    }

    @Override
    public void onDeviceDisconnected() {
        mobileLogger.logDebugEvent(this, "onDeviceDisconnected");
        // Correction tasks are stopped so commands are not kept being written to a dropped link.
        stopContinuousStatic();
        stopContinuousTone();
        stopContinuousVibration();
        eventHandler.onDeviceDisconnected();

        if (forceReconnection) {
            // Removing any pending copy before posting keeps a single retry loop. The post runs
            // the first attempt right away rather than after a second.
            if (handlerReconnection.hasCallbacks(runnableReconnection))
                handlerReconnection.removeCallbacks(runnableReconnection);

            handlerReconnection.post(runnableReconnection);
            mobileLogger.logDebugEvent(this, "proceed to reconnection (forceReconnection =  true)");
        }
    }

    /**
     * Returns early when no loop is pending; otherwise removes the runnable, ending the one-second
     * retries.
     */
    public void stopReconnection() {
        if (!handlerReconnection.hasCallbacks(runnableReconnection))
            return;

        handlerReconnection.removeCallbacks(runnableReconnection);

    }

    /**
     * Stops RSSI reads and the retry loop before closing GATT, so the loop does not reconnect
     * after the close.
     */
    public void forceDisconnection() {
        stopReadRssi();
        stopReconnection();
        bleCommander.closeGatt();
    }

    @Override
    public void onReadRssi(int rssi, int status) {
        mobileLogger.logDebugEvent(this, "onReadRssi");
        eventHandler.onReadRssi(rssi, status);
    }

    /**
     * Each confirmed subscription advances the handshake. PIN_PROTECT triggers the AUTHEN_DATA
     * subscription, and AUTHEN_DATA sends whichever of the two flagged writes is pending.
     */
    @Override
    public void onDescriptorWriteAcknowledgmentReceived(BluetoothGattCharacteristic characteristic) {
        mobileLogger.logDebugEvent(this, "onDescriptorWriteAcknowledgmentReceived");
        mobileLogger.logInfoEvent(this, "Subscription Successful: " + characteristic.getUuid().toString());
        switch (characteristic.getUuid().toString()) {
            case SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT:
                mobileLogger.logInfoEvent(this, "Subscribed to PIN PROTECT");
                mobileLogger.logInfoEvent(this, "Subscribing to AUTHEN_DATA");
                sendPinProtectCharacteristic = true;
                bleCommander.subscribeToCharacteristicIndications(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, SmartTrainerValues.DESCRIPTOR_NOTIFICATIONS);

                break;
            case SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA:
                mobileLogger.logInfoEvent(this, "Subscribed to AUTHEN_DATA");
                // Set only on the startup path, so this fires once per connect, after both
                // subscriptions exist.
                if (sendPinProtectCharacteristic) {
                    sendPinProtectCharacteristic = false;
                    mobileLogger.logInfoEvent(this, "Get PIN PROTECT status of collar");
                    bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT, SmartTrainerValues.getPinProtectRequest());
                }
                // Set only by requestSerialNumber. This three-byte command goes to
                // CORRECTION_COMMAND, not to AUTHEN_DATA.
                if (sendRequestSerialNumberCharacteristic) {
                    sendRequestSerialNumberCharacteristic = false;
                    byte data[] = new byte[3];
                    data[0] = (byte) 0x55;
                    data[1] = (byte) 0x33;
                    data[2] = (byte) 0x39;
                    bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_CORRECTION_COMMAND, data);
                }
                break;
        }
    }

    /**
     * Each tick reads the current intensity from preferences, so a change made during continuous
     * static takes effect on the next tick. Out-of-range values become level 1 in
     * getStaticCorrectionMsg.
     */
    private class ContinuousStaticTask extends TimerTask {
        @Override
        public synchronized void run() {
            mobileLogger.logDebugEvent(this, "run");
            int staticIntensity = preferences.getStimulationIntensity();

            mobileLogger.logInfoEvent(this, "Sending A Static Command - Static Intensity: " + staticIntensity);
            bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_CORRECTION_COMMAND, SmartTrainerValues.getStaticCorrectionMsg(staticIntensity));
            vibe.vibrate(VIBRATE_TIME);

        }
    }

    /**
     * Each tick writes the vibrate command and buzzes the local device; the null checks only skip
     * a step.
     */
    private class ContinuousVibrationTask extends TimerTask {
        @Override
        public synchronized void run() {
            if (mobileLogger != null)
                mobileLogger.logDebugEvent(this, "run");
            if (bleCommander != null)
                bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_CORRECTION_COMMAND, SmartTrainerValues.getVibrateCorrectionMsg());
            if (vibe != null)
                vibe.vibrate(VIBRATE_TIME);
        }
    }

    /**
     * Same as the vibration task but writes the tone command.
     */
    private class ContinuousToneTask extends TimerTask {
        @Override
        public synchronized void run() {
            if (mobileLogger != null)
                mobileLogger.logDebugEvent(this, "run");
            if (bleCommander != null)
                bleCommander.writeToCharacteristic(SmartTrainerValues.SERVICE_COMMANDS, SmartTrainerValues.CHARACTERISTIC_CORRECTION_COMMAND, SmartTrainerValues.getGoodToneMsg());
            if (vibe != null)
                vibe.vibrate(VIBRATE_TIME);
        }
    }

    /**
     * Runs once, safetyCutoffTime ms after static starts, unless stopContinuousStatic cancels it
     * first.
     */
    private class SafetyCutoffTask extends TimerTask {
        @Override
        public synchronized void run() {
            mobileLogger.logDebugEvent(this, "run");
            safetyCutoff();
        }
    }
}
