/*
 * Lets the user pick a collar from a Bluetooth scan. onCreate first drops any existing collar
 * session and sets waitForDisconnect, and onResume then starts a scan after 500 ms in that case,
 * or at once otherwise. Scanner callbacks refresh the shared device list and switch between three
 * layouts. The list shows while devices exist, and a message panel covers both "nothing found" and
 * "Bluetooth unavailable". A row click reads the row's position tag and opens the connection
 * screen with request code SCREEN_CONNECT. onActivityResult passes that screen's result code to
 * the navigator.
 */
package net.rensatix.blecollar3.presentation.device_selection;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalix.ble.BleScanner;
import com.teldalix.ble.IHandleBLEScannerEvents;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.application.ThisApplication;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.presentation.base.RscScreen;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class DeviceListScreen extends RscScreen implements IHandleBLEScannerEvents {

    public static final String TAG = "DeviceListScreen";
    public static final String ME_TAG = "DL";
    public static final int SCREEN_CONNECT = 1;

    private BleScanner bleScanner;
    private CollarCommander collarCommander;

    private ListView lvContentDevicesFound;
    public LinearLayout llScanning;
    public LinearLayout llDeviceList;
    public LinearLayout llNoDeviceFound;
    public TextView tvNoDeviceFound;
    private DeviceListAdapter deviceListAdapter;

    /**
     * This is true only between a disconnect issued in onCreate and the first scan posted by
     * onResume. The runnable clears it, so later resumes scan without delay.
     */
    private Boolean waitForDisconnect = false;

    public void inject_bleScanner(BleScanner bleScanner) {
        this.bleScanner = bleScanner;
    }
    @Override
    public void inject_collarCommander(CollarCommander collarCommander) { this.collarCommander = collarCommander; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        mobileLogger.logDebugEvent(this, "onCreate");

        inject_bleScanner( DependencyFactory.makeBleScanner() );
        inject_collarCommander(DependencyFactory.makeCollarCommander());
        // An authorized or connected collar is disconnected before scanning, and forceReconnection
        // is cleared first. The flag makes onResume wait 500 ms before the first scan.
        if(collarCommander.isAuthorized() || collarCommander.isConnected()){
             collarCommander.forceReconnection = false;
            collarCommander.disconnect();
            waitForDisconnect = true;
        }

        lvContentDevicesFound = findViewById(R.id.content_devices_found);
        llScanning = findViewById(R.id.scanning_layout);
        llDeviceList = findViewById(R.id.device_list_layout);
        llNoDeviceFound = findViewById(R.id.no_device_found_layout);
        tvNoDeviceFound = findViewById(R.id.no_device_found_text);

        // The adapter and the scanner share the bleScanner.bleDevices list, so found devices need
        // only a notifyDataSetChanged to appear, and row positions index into that same list.
        deviceListAdapter = new DeviceListAdapter(this, R.layout.row_devicelist, bleScanner.bleDevices);
        lvContentDevicesFound.setAdapter(deviceListAdapter);

        setScreenMode_Scanning();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, including a return from the connection or permission screen,
        // so each return triggers a new scan. The delay is 500 ms right after the onCreate
        // disconnect and 0 otherwise.
        new Handler( Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                waitForDisconnect = false;
                scanForCollars();
            }
        }, waitForDisconnect ? 500 : 0);

        SDTAnalytics.getInstance().trackScreen("select_collar");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mobileLogger.logDebugEvent(this, "onActivityResult");

        // Only SCREEN_CONNECT is handled. The location-permission screen is launched with request
        // code 0, so its result falls through unhandled.
        switch(requestCode) {
            case SCREEN_CONNECT:
                navigator.finishBleConnectionScreen(this, resultCode);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back press is also passed on to super.onKeyDown after the navigator finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mobileLogger.logUIEvent(this, "HW Back Button Clicked");
            navigator.finishActivity(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick_Back(View view) {
        mobileLogger.logUIEvent(this, "SW Back Button Clicked");
        navigator.finishActivity(this);
    }

    public void onClick_Rescan(View view) {
        mobileLogger.logUIEvent(this, "Rescan Button Clicked");
        scanForCollars();
    }

    //NO COLLAR BUTTON
    public void onClick_Clear(View view) {
        mobileLogger.logUIEvent(this, "Clear Button Clicked");

        /*clear the selected device name and address*/
        preferences.setSelectedDeviceName("");
        // Empty strings for the name and address record that no collar is selected.
        preferences.setSelectedDeviceAddr("");
        navigator.finishOverlayActivity(this);
    }

    //CONNECT
    public void onClick_Row(View view) {
        // Permission is checked again at click time. Without it, the permission screen opens
        // instead of the connection screen.
        if(checkLocationPermission()){
            // The adapter sets this tag in getView as the row's position in bleScanner.bleDevices.
            int position = (Integer) view.getTag();
            BluetoothDevice bluetoothDevice = bleScanner.bleDevices.get(position);
            mobileLogger.logUIEvent(this, "Row Clicked: " + bluetoothDevice.getAddress() );
            navigator.launchBleConnectionScreen(this, SCREEN_CONNECT, bluetoothDevice.getAddress());
        } else {
            navigator.launchLocationPermission(this, 0);
        }
    }

    public void scanForCollars() {
        // Bluetooth availability is checked before permission. With Bluetooth off, the no-device
        // panel shows the Bluetooth message and no scan or permission request happens.
        if( collarCommander.isBluetoothAvailable() ) {
            if (checkLocationPermission()) {
                mobileLogger.logDebugEvent(this, "scanForCollars: 5 seconds");
                setScreenMode_Scanning();
                bleScanner.startScanningForDevices(ThisApplication.getAppContext(), this);
            } else {
                navigator.launchLocationPermission(this, 0);
            }
        } else {
            setScreenMode_BluetoothNotEnabled();
        }
    }

    @Override
    public void onNewBleDeviceFound() {
        // The adapter is refreshed through runOnUiThread because list views must be updated on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mobileLogger.logDebugEvent(this, "onNewBleDeviceFound");
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBleScanningStopped() {
        mobileLogger.logDebugEvent(this, "onBleScanningStopped");

        // An empty list when the scan ends shows the "no collar found" panel; otherwise the list
        // layout is shown.
        if (bleScanner.bleDevices.size() == 0) {
            setScreenMode_NoDevicesFound();
        } else {
            setScreenMode_DeviceList();
        }
    }

    /**
     * Each setScreenMode_ method leaves exactly one of the three layouts visible. The last two
     * share llNoDeviceFound and differ only in its text and the analytics event.
     */
    public void setScreenMode_Scanning() {
        llScanning.setVisibility(View.VISIBLE);
        llDeviceList.setVisibility(View.GONE);
        llNoDeviceFound.setVisibility(View.GONE);
    }

    public void setScreenMode_DeviceList() {
        llScanning.setVisibility(View.GONE);
        llDeviceList.setVisibility(View.VISIBLE);
        llNoDeviceFound.setVisibility(View.GONE);
    }

    public void setScreenMode_NoDevicesFound() {
        SDTAnalytics.getInstance().trackEvents("select_collar_no_device_found", "Select Collar -> No Device Found", "select_collar");

        llScanning.setVisibility(View.GONE);
        llDeviceList.setVisibility(View.GONE);
        tvNoDeviceFound.setText(R.string.noCollarFound);
        llNoDeviceFound.setVisibility(View.VISIBLE);
    }

    public void setScreenMode_BluetoothNotEnabled() {
        SDTAnalytics.getInstance().trackEvents("select_collar_no_bluetooth_enabled", "Select Collar -> No Bluetooth Enabled", "select_collar");

        llScanning.setVisibility(View.GONE);
        llDeviceList.setVisibility(View.GONE);
        tvNoDeviceFound.setText(R.string.BTUnavailLong);
        llNoDeviceFound.setVisibility(View.VISIBLE);
    }
}
