/*
 * Builds a BleScanner or BleCommander with a new BleFactory, Handler and logger. new Handler()
 * binds to the calling thread's Looper, so these must be called on a thread that has one.
 */
package com.teldalix.ble;

import android.os.Handler;

import com.telnovo.rscbaselibrary.application.RscDependencyFactory;

public abstract class BleDependencyFactory {
    public static BleScanner makeBleScanner(String deviceDescription){
        return new BleScanner(deviceDescription, new BleFactory(), new Handler(), new BleDeviceList(), RscDependencyFactory.makeMobileLogger());
    }

    public static BleCommander makeBleCommander(){
        return new BleCommander(new BleFactory(), new Handler(), RscDependencyFactory.makeMobileLogger());
    }
}
