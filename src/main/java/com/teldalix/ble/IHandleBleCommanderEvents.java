package com.teldalix.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface IHandleBleCommanderEvents {
    // when the connectGatt operation timed out
    public void onConnectionAttemptedTimedOut();

    // when the device disconnects. this is different from when the call connect fails
    // (BleCommander.BLECallbackGatt.onConnectionStateChange - BluetoothProfile.STATE_DISCONNECTED - status: 133)
    public void onDeviceDisconnected();

    // when the services of the connected gatt server have been discovered
    public void onConnectionSucceeded();

    // when the gatt callback connectionstatechange receives a status 133 error (error in connection)
    public void onConnectionAttemptFailed();

    // characteristic value change notification
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    /**
     * Only called for reads whose status was success.
     */
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
    /**
     * Only called when the write status was GATT_SUCCESS.
     */
    public void onWriteAcknowledgmentReceived(BluetoothGattCharacteristic characteristic);
    /**
     * Called for every descriptor write status, including failures.
     */
    public void onDescriptorWriteAcknowledgmentReceived(BluetoothGattCharacteristic characteristic);
    /**
     * Called every 3 seconds while RSSI polling runs, with the raw status passed through.
     */
    public void onReadRssi(int rssi, int status);
}
