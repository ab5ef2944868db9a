/*
 * Stand-in plumbing for the collar (a device): a Robolectric shadow of android.bluetooth.BluetoothGatt
 * that hands the app's GATT traffic with a stand-in collar to that collar (see StandInCollar).
 * Robolectric's own shadow answers writes at once and has no hook for a peer; here writes,
 * descriptor writes, reads, disconnects and closes reach the collar, which answers later on the main
 * looper as a real link would. Everything else is Robolectric's ShadowBluetoothGatt.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class CollarGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    /** The collar at the other end of this link, or null for any other device. */
    StandInCollar collar;

    @Override
    @Implementation(minSdk = 26)
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return collar == null ? super.writeCharacteristic(characteristic) : collar.onWrite(gatt, characteristic);
    }

    @Override
    @Implementation(minSdk = 26)
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return collar == null ? super.writeDescriptor(descriptor) : collar.onDescriptorWrite(gatt, descriptor);
    }

    @Override
    @Implementation(minSdk = 26)
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return collar == null ? super.readCharacteristic(characteristic) : collar.onRead(gatt, characteristic);
    }

    /** A closed GATT ends its link with no callback, as the real stack does. */
    @Override
    @Implementation
    protected void close() {
        super.close();
        if (collar != null)
            collar.onDisconnectRequest(gatt);
    }

    @Override
    @Implementation
    protected void disconnect() {
        if (collar == null)
            super.disconnect();
        else
            collar.onDisconnectRequest(gatt);
    }
}
