/*
 * Runs a timed BLE scan that collects devices advertising exactly the name given at construction.
 * startScanningForDevices clears the shared bleDevices list, posts a stop and starts the platform
 * scanner. onScanResult adds each matching device once per address and tells the handler, which
 * then reads bleDevices. stopScanningForDevices, run by the posted timer or by the caller, stops
 * the scan, drops the adapter and reports onBleScanningStopped. Both events go to the handler
 * passed to the latest start call.
 */
package com.teldalix.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import java.util.List;
import java.util.Locale;

public class BleScanner {
    private static final String TAG = "BleScanner";
    public static final int SCAN_SECONDS = 5;
    public static final boolean IS_LOGGING = true;

    private final String deviceNameToScanFor;
    private final BleFactory bleFactory;
    private final Handler scanHandler;
    /**
     * Public so the handler can read results; cleared at every scan start, and entries stay until
     * the next one.
     */
    public final BleDeviceList bleDevices;
    private final MobileLogger mobileLogger;

    private BluetoothManager bleManager;
    private BluetoothAdapter bleAdapter;
    private IHandleBLEScannerEvents eventHandler;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            int intDeviceRSSI = result.getRssi();
            BluetoothDevice deviceFound = result.getDevice();
            mobileLogger.logInfoEvent(this, "Device Discovered: " + deviceFound.getName() + " / " + deviceFound.getAddress() + " / " + String.valueOf(intDeviceRSSI) + "dB");
            // Every result is logged before filtering, including unnamed devices, which stop here.
            if (deviceFound.getName() == null)
                return;

            // The name must equal deviceNameToScanFor exactly. A device already listed by address
            // is ignored, so repeated advertisements from one device notify the handler only once
            // per scan.
            if (deviceFound.getName().equals(deviceNameToScanFor)) {
                if (!bleDevices.isAddressInList(deviceFound.getAddress())) {
                    bleDevices.add(deviceFound);
                    eventHandler.onNewBleDeviceFound();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged; they are not added to bleDevices or reported.
            for (ScanResult sr : results) {
                mobileLogger.logInfoEvent("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the handler still gets onBleScanningStopped when the
            // posted stop runs.
            mobileLogger.logErrorEvent("Scan Failed", "Error Code: " + errorCode);
        }
    };

    public BleScanner(String m_deviceNameToScanFor, BleFactory bleFactory, Handler scanHandler, BleDeviceList bleDevices, MobileLogger m_mobileLogger) {
        this.deviceNameToScanFor = m_deviceNameToScanFor;
        this.bleFactory = bleFactory;
        this.scanHandler = scanHandler;
        this.bleDevices = bleDevices;
        this.mobileLogger = m_mobileLogger;
    }

    // USED FOR SCANNING
    // ------------------------------------------------------------
    @TargetApi(21)
    public void startScanningForDevices(Context context, final IHandleBLEScannerEvents p_eventHandler) {
        mobileLogger.logInfoEvent(this, String.format(Locale.getDefault(), "Starting Scan: %d", SCAN_SECONDS));

        this.eventHandler = p_eventHandler;
        bleDevices.clear();
        // The stop is posted before the adapter is checked, so onBleScanningStopped fires after 5
        // s (5 * 1000 ms) even when no scan could start. A stop still pending from an earlier scan
        // is dropped first, so it cannot end this one early.
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanningForDevices();
            }
        }, SCAN_SECONDS * 1000);

        // The adapter is kept in a field so stopScanningForDevices can reach the same scanner.
        bleManager = bleFactory.getBLEManager(context);
        bleAdapter = bleManager != null ? bleManager.getAdapter() : null;

        if (bleAdapter != null) {
            // getBluetoothLeScanner returns null while Bluetooth is off; then no scan starts, but
            // the posted stop still fires.
            if (bleAdapter.getBluetoothLeScanner() != null) {
                if (scanCallback != null) {
                    bleAdapter.getBluetoothLeScanner().startScan(scanCallback);
                }
            }
        }
    }

    @TargetApi(21)
    public void stopScanningForDevices() {
        mobileLogger.logInfoEvent(this, "Stopping Scan");
        // Removing pending messages keeps the timed stop from firing after a manual one.
        scanHandler.removeCallbacksAndMessages(null);

        if (bleAdapter != null){
            BluetoothLeScanner scanner = bleAdapter.getBluetoothLeScanner();

            // stopScan is guarded because the scanner can be missing once Bluetooth is switched
            // off; the error is logged and teardown continues.
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception exc){
                mobileLogger.logWarningEvent(this, exc.getMessage());
            }
            // Clearing the adapter makes a repeated stop skip stopScan, but the handler is still
            // notified each time.
            bleAdapter = null;
        }
        bleManager = null;

        eventHandler.onBleScanningStopped();
    }

    // LEGACY BluetoothAdapter.LeScanCallback
    // -----------------------------------------------------------------------
    public class CallbackScanBLE implements BluetoothAdapter.LeScanCallback {
        public CallbackScanBLE() {
        }

        /**
         * Legacy scan callback that applies the same name and address filter as scanCallback to
         * the shared bleDevices list.
         */
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            mobileLogger.logInfoEvent(this, "Device Discovered: " + device.getName() + " / " + device.getAddress() + " / " + String.valueOf(rssi) + "dB");
            if (device.getName() == null)
                return;

            if (device.getName().equals(deviceNameToScanFor)) {
                if (!bleDevices.isAddressInList(device.getAddress())) {
                    bleDevices.add(device);
                    eventHandler.onNewBleDeviceFound();
                }
            }
        }
    }
}
