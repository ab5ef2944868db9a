/*
 * Manages one GATT connection to a BLE peripheral: connect opens it with auto-connect and arms a
 * timeout. The inner callback turns connection state, service discovery and operation results into
 * calls on the IHandleBleCommanderEvents handler given to connect. Services are cached only after
 * discovery succeeds. Every read, write and subscribe looks up its target by service and
 * characteristic UUID strings in that cache, so those calls do nothing before
 * onConnectionSucceeded. The isConnecting and isDeviceConnected flags are shared by the public
 * methods, the timeout runnable and the callback. Only closeGatt releases the GATT; it also stops
 * the RSSI timer and clears both flags.
 */
package com.teldalix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleCommander {
    /**
     * Disconnect status that the callback reports as a failed connection attempt instead of a
     * normal disconnect.
     */
    private static final int GATT_ERROR = 133;
    /**
     * Timeout for a connect attempt, posted as 7 * 1000 = 7000 ms. An attempt counts as finished
     * only once services are discovered, so discovery must also complete inside this window.
     */
    private static final int CONNECTION_TIMEOUT_SECONDS = 7;
    /**
     * Seconds between RSSI reads; startReadRssi schedules at 3 * 1000 = 3000 ms, with the first
     * read immediately.
     */
    private static final int INTERVAL_READ_RSSI = 3;
    private final boolean fullyDisconnection = false;
    /**
     * True from connect until services are discovered or closeGatt runs; the timeout runnable acts
     * only while it is still true.
     */
    private boolean isConnecting = false;
    /**
     * Set true on STATE_CONNECTED, before services are discovered, so it can be true while reads
     * and writes still do nothing.
     */
    private boolean isDeviceConnected = false;

    private final BleFactory bleFactory;
    /**
     * Runs the connect timeout runnable once its delay has passed.
     */
    private final Handler checkConnectHandler;
    private final MobileLogger mobileLogger;

    private BluetoothGatt bleGatt;
    /**
     * Filled by onServicesDiscovered and null until the first successful discovery; read, write
     * and both subscribe methods search it.
     */
    private List<BluetoothGattService> bleGattServices;
    private BluetoothDevice device;
    /**
     * Set by connect; the callback methods report their events through it.
     */
    private IHandleBleCommanderEvents eventHandler;
    /**
     * Non-null only while periodic RSSI reads are scheduled; stopReadRssi and a scheduling failure
     * reset it to null.
     */
    private Timer readRssiTimer = null;

    //region // MAIN FUNCTIONS //
    public BleCommander(BleFactory m_bleFactory, Handler m_checkConnectHandler, MobileLogger m_mobileLogger) {
        this.bleFactory = m_bleFactory;
        this.checkConnectHandler = m_checkConnectHandler;
        this.mobileLogger = m_mobileLogger;
    }

    /**
     * Resolves a MAC address string to a device, or returns null. getRemoteDevice throws for a
     * malformed address; that is logged and yields null.
     */
    public BluetoothDevice getBleDeviceFromAddress(Context context, String address) {
        mobileLogger.logDebugEvent(this, String.format(Locale.getDefault(), "GetBleDeviceFromAddress: %s", address));

        BluetoothDevice device = null;

        BluetoothManager bleManager = bleFactory.getBLEManager(context);
        BluetoothAdapter bleAdapter = bleManager.getAdapter();
        try {
            device = bleAdapter.getRemoteDevice(address);
        } catch (Exception exc) {
            mobileLogger.logWarningEvent(this, "Exception occurred getting the remote device: " + exc.getMessage());
        }

        // A device whose type the system reports as unknown is returned as null, the same as a bad
        // address.
        if ((device != null) && (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN))
            device = null;

        return device;
    }

    private boolean connectBleGatt() {
        if (this.bleGatt == null)
            return false;
        try {
            return this.bleGatt.connect();
        } catch (Exception exc) {
            return false;
        }
    }

    public boolean isConnected() {
        return isDeviceConnected;
    }

    public boolean isConnecting() {
        return this.isConnecting;
    }
    //endregion

    //region // CONNECTION METHODS //
    public void connect(Context context, BluetoothDevice device, final IHandleBleCommanderEvents eventHandler) {
        mobileLogger.logDebugEvent(this, "connect");

        this.device = device;
        this.eventHandler = eventHandler;
        // The device, handler and flags are set before anything else, so the timeout runnable and
        // the callbacks of this attempt see them.
        this.isConnecting = true;
        this.isDeviceConnected = false;

        // With a null context no GATT is opened and no timeout is posted.
        if (context == null)
            return;
        try {
            // autoConnect is true, so the stack connects whenever the device becomes available
            // instead of failing fast; the timeout below bounds that wait.
            bleGatt = device.connectGatt(context, true, new BLECallbackGatt());
        } catch (NullPointerException exc) {
            // A null device ends here; clearing isConnecting makes the timeout posted below do
            // nothing.
            this.isConnecting = false;
        }

        //if the connection times out, establish as such
        checkConnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the timer fires. If onServicesDiscovered or closeGatt
                // cleared it within 7000 ms, the attempt is left alone; otherwise the GATT is
                // closed before the handler hears of the timeout.
                if (BleCommander.this.isConnecting) {

                    mobileLogger.logInfoEvent(this, "Connection Attempt Timed Out");
                    BleCommander.this.closeGatt();   //close the gatt object

                    eventHandler.onConnectionAttemptedTimedOut();
                }
            }
        }, CONNECTION_TIMEOUT_SECONDS * 1000);
    }

    /**
     * Only asks the stack to disconnect; the GATT stays open. The outcome arrives as
     * STATE_DISCONNECTED in the callback, and closeGatt is what releases the GATT.
     */
    public void disconnect() {
        mobileLogger.logDebugEvent(this, "disconnect");

        if (bleGatt != null) {
            mobileLogger.logInfoEvent(this, "Attempting to Disconnect...");
            try {
                bleGatt.disconnect();
            } catch (NullPointerException exc) {
                mobileLogger.logWarningEvent(this, "error disconnecting the bluetooth gatt, exc:" + exc.getMessage());
            }
        }
    }

    /**
     * Starts a read of each characteristic whose UUID string exactly matches, inside services
     * whose UUID string matches. UUID.toString gives lowercase hex, so arguments must use that
     * form. The value arrives later through onCharacteristicRead, on success only.
     */
    public void readFromCharacteristic(String serviceUUID, String characteristicUUID) {
        mobileLogger.logDebugEvent(this, "readFromCharacteristic");

        if (bleGattServices == null)
            return;

        for (BluetoothGattService service : bleGattServices) {
            if (service.getUuid().toString().compareTo(serviceUUID) != 0)
                continue;
            List<BluetoothGattCharacteristic> characList = service.getCharacteristics();
            for (BluetoothGattCharacteristic cs : characList) {
                if (cs.getUuid().toString().compareTo(characteristicUUID) == 0)
                    if (bleGatt != null) {
                        mobileLogger.logInfoEvent(this, "Attempting to Read Characteristic");
                        bleGatt.readCharacteristic(cs);
                    }
            }
        }
    }

    /**
     * Enables notifications in two steps. setCharacteristicNotification routes incoming updates
     * locally to onCharacteristicChanged, and the descriptor write asks the peripheral to send
     * them. The write's result comes back through onDescriptorWrite.
     */
    public void subscribeToCharacteristicNotifications(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        mobileLogger.logDebugEvent(this, "subscribeToCharacteristicNotifications");

        if (bleGattServices == null)
            return;

        for (BluetoothGattService service : bleGattServices) {
            if (service.getUuid().toString().compareTo(serviceUUID) != 0)
                continue;
            List<BluetoothGattCharacteristic> characList = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characList) {
                if (characteristic.getUuid().toString().compareTo(characteristicUUID) == 0)
                    if (bleGatt != null) {
                        mobileLogger.logInfoEvent(this, "Attempting to Subscribe to Characteristic for Notification");
                        bleGatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
                        // getDescriptor returns null when the characteristic lacks descriptorUUID;
                        // there is then nothing to write.
                        if (descriptor == null)
                            continue;
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bleGatt.writeDescriptor(descriptor);
                    }
            }
        }
    }

    /**
     * Works like subscribeToCharacteristicNotifications but writes ENABLE_INDICATION_VALUE, so the
     * peripheral sends indications, which the client acknowledges. Updates still arrive through
     * onCharacteristicChanged.
     */
    public void subscribeToCharacteristicIndications(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        mobileLogger.logDebugEvent(this, "subscribeToCharacteristicIndications");

        if (bleGattServices == null || bleGatt == null)
            return;

        for (BluetoothGattService service : bleGattServices) {
            if (service.getUuid().toString().compareTo(serviceUUID) != 0)
                continue;
            List<BluetoothGattCharacteristic> characList = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characList) {
                if (characteristic.getUuid().toString().compareTo(characteristicUUID) == 0)
                    if (bleGatt != null) {
                        mobileLogger.logInfoEvent(this, "Attempting to Subscribe to Characteristic for Indication (characteristic: " + characteristic.getUuid().toString() + " , descriptor: " + descriptorUUID);
                        bleGatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
                        if (descriptor == null)
                            continue;
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        bleGatt.writeDescriptor(descriptor);
                    }
            }
        }
    }

    /**
     * Writes message to each matching characteristic. WRITE_TYPE_DEFAULT requests a write with
     * response, so the peripheral's acknowledgement surfaces as onWriteAcknowledgmentReceived when
     * the write succeeds.
     */
    public void writeToCharacteristic(String serviceUUID, String characteristicUUID, byte[] message) {
        mobileLogger.logDebugEvent(this, "writeToCharacteristic, serviceUUID: " + serviceUUID + ", characteristicUUID: " + characteristicUUID + ", message: " + message);

        if (bleGattServices == null || bleGatt == null) {
            mobileLogger.logWarningEvent(this, "bleGattServices or bleGatt is invalid");
            return;
        }

        for (BluetoothGattService service : bleGattServices) {
            if (service.getUuid().toString().compareTo(serviceUUID) != 0)
                continue;
            List<BluetoothGattCharacteristic> characList = service.getCharacteristics();
            for (BluetoothGattCharacteristic cs : characList) {
                if (cs.getUuid().toString().compareTo(characteristicUUID) == 0) {
                    mobileLogger.logInfoEvent(this, "Attempting to Write to Characteristic");
                    cs.setValue(message);
                    cs.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    try {
                        bleGatt.writeCharacteristic(cs);
                    } catch (NullPointerException exc) {
                        //happens when possible loss connection
                        Log.w(BleCommander.class.getCanonicalName(), "error writing characteristic, maybe the connection was lost");
                    }
                }
            }
        }
    }

    // RSSI
    public void startReadRssi() {
        if (bleGatt == null)
            return;
        // The Timer runs its task on its own background thread: the first read at delay 0, then
        // one every 3000 ms. Each read's result arrives in onReadRemoteRssi.
        readRssiTimer = new Timer();
        try {
            readRssiTimer.scheduleAtFixedRate(new TimerTask() {
                                                 @Override
                                                 public void run() {
                                                     // bleGatt is read afresh on each run, so once
                                                     // closeGatt nulls it the task stops issuing reads
                                                     // even before the timer is cancelled.
                                                     BluetoothGatt gatt = BleCommander.this.bleGatt;
                                                     if (gatt == null)
                                                         return;
                                                     gatt.readRemoteRssi();
                                                 }
                                             },
                    0, INTERVAL_READ_RSSI * 1000);
        }
        catch (IllegalStateException exc) {
            // On a scheduling failure the timer is dropped, so stopReadRssi treats reads as not
            // running.
            readRssiTimer = null;
            mobileLogger.logWarningEvent(this, "error assigning the rssi timer, exc: " + exc.getMessage());
            return;
        }
    }

    public void stopReadRssi() {
        if (readRssiTimer == null)
            return;

        // A cancelled Timer cannot be reused; nulling the field lets startReadRssi create a new
        // one later.
        readRssiTimer.cancel();
        readRssiTimer = null;
    }

    /**
     * invoked after the operation to detach of the device
     */
    public void closeGatt() {
        mobileLogger.logDebugEvent(this, "closeGatt");

        // The RSSI timer is stopped first so its task no longer reaches this GATT. Clearing
        // isConnecting also disarms any pending connect timeout.
        stopReadRssi();
        isConnecting = false;
        isDeviceConnected = false;
        if (bleGatt != null) {
            try {
                bleGatt.close();
            } catch (NullPointerException exc) {
                mobileLogger.logWarningEvent(this, "Occurred and error closing the current bleGatt connection, message: " + exc.getMessage());
            }
        }
        // The fields are nulled even if close threw, so later read, write and subscribe calls find
        // no GATT and return without acting.
        bleGatt = null;
        device = null;
    }
    //endregion

    // CALLBACK HANDLER //
    private class BLECallbackGatt extends BluetoothGattCallback {
        /**
         * Failed writes are logged with their status but not reported to the handler.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mobileLogger.logDebugEvent(this, String.format(Locale.getDefault(),"onCharacteristicWrite: %d", status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                eventHandler.onWriteAcknowledgmentReceived(characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mobileLogger.logDebugEvent(this, "onCharacteristicRead");

            // Failed reads are not reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                eventHandler.onCharacteristicRead(characteristic);
            }
        }

        /**
         * Fires for each notification or indication from a characteristic subscribed through the
         * methods above.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mobileLogger.logDebugEvent(this, "onCharacteristicChanged");

            eventHandler.onCharacteristicChanged(characteristic);

        }

        /**
         * STATE_CONNECTED only sets the flag and starts service discovery; onConnectionSucceeded
         * is sent from onServicesDiscovered, not from here.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mobileLogger.logDebugEvent(this, "onConnectionStateChange");

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    isDeviceConnected = true;
                    mobileLogger.logInfoEvent(this, String.format(Locale.getDefault(), "Connected to Gatt - Status: %d", status));
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    isConnecting = true;
                    mobileLogger.logInfoEvent(this, String.format(Locale.getDefault(), "Connecting to Gatt - Status: %d", status));
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    mobileLogger.logInfoEvent(this, String.format(Locale.getDefault(), "Disconnected from Gatt - Status: %d", status));
                    isDeviceConnected = false;
                    // A disconnect with status GATT_ERROR is reported as a failed attempt, and any
                    // other status as a disconnect. This path neither closes the GATT nor clears
                    // isConnecting, so a pending connect timeout can still fire afterwards.
                    if (status == GATT_ERROR) {
                        eventHandler.onConnectionAttemptFailed();
                    }
                    else {
                        eventHandler.onDeviceDisconnected();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    mobileLogger.logInfoEvent(this, String.format(Locale.getDefault(), "Disconnecting from Gatt - Status: %d", status));
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mobileLogger.logDebugEvent(this, "onServicesDiscovered");

            // A failed discovery is dropped without a report. isConnecting stays true, so a
            // pending connect timeout later closes the GATT and reports a timeout.
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;

            mobileLogger.logInfoEvent(this, "Services Discovered");

            // Clearing isConnecting here disarms the connect timeout. Services are cached before
            // the handler is told, so the handler can issue reads and writes at once.
            isConnecting = false;
            bleGattServices = gatt.getServices();
            eventHandler.onConnectionSucceeded();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mobileLogger.logDebugEvent(this, String.format(Locale.getDefault(),"onDescriptorWrite: %d", status));

            // Only the log depends on status; the handler gets the characteristic without the
            // status, for failed writes too.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mobileLogger.logInfoEvent(this, "Subscription Successful: " + descriptor.getCharacteristic().getUuid().toString());
            }

            eventHandler.onDescriptorWriteAcknowledgmentReceived(descriptor.getCharacteristic());
        }

        @Override
        //result of the periodic readRemoteRssi scheduled by startReadRssi (every INTERVAL_READ_RSSI seconds)
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            mobileLogger.logInfoEvent(this, "Read Remote Rssi: " + rssi + ", status: " + status);

            // Both value and status are forwarded, so the handler also sees failed reads.
            eventHandler.onReadRssi(rssi, status);
        }
    }
}
