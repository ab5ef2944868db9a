/*
 * Wraps the system BluetoothManager lookup so callers can swap it by passing a different
 * BleFactory.
 */
package com.teldalix.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

class BleFactory {
    public BleFactory() {
    }

    public BluetoothManager getBLEManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
