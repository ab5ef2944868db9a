package com.teldalix.ble;

// HANDLE SCANNING EVENTS
// ------------------------------------------------------------------------------------------------------
public interface IHandleBLEScannerEvents {
    public void onNewBleDeviceFound();      //when a new device was discovered
    /**
     * Called on the automatic 5 second timeout as well as on an explicit stop.
     */
    public void onBleScanningStopped();    //when the scanning process has timed out or was stopped.
}
