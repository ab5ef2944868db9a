/*
 * List of found devices with a lookup by address; isAddressInList scans linearly and uses exact,
 * case-sensitive string equality.
 */
package com.teldalix.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BleDeviceList extends ArrayList<BluetoothDevice> {
    public BleDeviceList(){
        super();
    }

    public boolean isAddressInList(String address){
        for (int x = 0; x < this.size(); x++){
            if (this.get(x).getAddress().equals(address))
                return true;
        }
        return false;
    }
}
