/*
 * Stand-in for the Bluetooth Low Energy dog-training collar (a device, not rebuilt here). It is
 * switched on under Robolectric by the README start and by tests, never by the app. It advertises
 * as SmartTrainerValues.DEVICE_NAME, accepts GATT connections, serves the command service
 * (correction, PIN-protect and auth-data characteristics) and the battery service, and answers the
 * app's frames from its own state (PIN, failed tries, serial code, battery level), posting each
 * answer to the main looper as a real link delivers it later. Correction commands that arrive are
 * kept in `corrections`.
 */
package standin;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static net.rensatix.blecollar3.domain.ble.SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL;
import static net.rensatix.blecollar3.domain.ble.SmartTrainerValues.CHARACTERISTIC_CORRECTION_COMMAND;
import static net.rensatix.blecollar3.domain.ble.SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA;
import static net.rensatix.blecollar3.domain.ble.SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import net.rensatix.blecollar3.domain.ble.SmartTrainerValues;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCollar {
    public static final int TRIES_BEFORE_LOCK_OUT = 3;

    private static final byte LEAD = 0x55;
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString(SmartTrainerValues.DESCRIPTOR_NOTIFICATIONS);

    /** Every correction frame (0x55 0x36 ...) that arrived, in order. */
    public final List<byte[]> corrections = new CopyOnWriteArrayList<>();

    /**
     * Each answer is posted to the main looper, so the app's GATT callbacks run on the main thread
     * here, whereas Android calls them on a Binder thread unless connectGatt was given a Handler.
     */
    private final Handler air = new Handler(Looper.getMainLooper());
    private final byte[] serialCode;
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private final Set<String> withoutClientConfiguration = ConcurrentHashMap.newKeySet();
    private String pin;
    private int failedTries;
    private boolean authorized;
    private int batteryLevel = 100;
    private int rssi = -60;
    private volatile BluetoothGatt link;

    private StandInCollar(String serialCode) {
        this.serialCode = serialCode.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Switches a collar on at an upper-case address with a 12-character serial code; Bluetooth
     * must be on so that it can be scanned.
     */
    public static StandInCollar powerOn(String address, String serialCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(SmartTrainerValues.DEVICE_NAME);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);

        StandInCollar collar = new StandInCollar(serialCode);
        shadowDevice.setGattConnectionInterceptor(collar::accept);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, collar.rssi, SystemClock.elapsedRealtimeNanos()));
        return collar;
    }

    /** A collar that already holds a PIN, as one set up earlier or by another phone. */
    public StandInCollar withPin(String pin) {
        this.pin = pin;
        return this;
    }

    /** A collar whose characteristic has no client configuration descriptor to subscribe with. */
    public StandInCollar withoutClientConfiguration(String characteristicUuid) {
        withoutClientConfiguration.add(characteristicUuid);
        return this;
    }

    public String getPin() {
        return pin;
    }

    public boolean isLinked() {
        return link != null;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
        BluetoothGatt gatt = link;
        if (gatt != null)
            air.post(() -> indicate(gatt, CHARACTERISTIC_BATTERY_LEVEL, batteryValue()));
    }

    public void setSignal(int rssi) {
        this.rssi = rssi;
        BluetoothGatt gatt = link;
        if (gatt != null)
            ((CollarGattShadow) Shadow.extract(gatt)).setRssi(rssi);
    }

    /** Drops the link with the given status: 133 for a failed link, another value for a normal loss. */
    public void dropLink(int status) {
        BluetoothGatt gatt = link;
        link = null;
        if (gatt != null)
            air.post(() -> callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    //region link
    private void accept(BluetoothGatt gatt) {
        CollarGattShadow shadow = Shadow.extract(gatt);
        shadow.collar = this;
        shadow.setRssi(rssi);
        shadow.addDiscoverableService(service(SmartTrainerValues.SERVICE_COMMANDS,
                characteristic(CHARACTERISTIC_CORRECTION_COMMAND, PROPERTY_WRITE),
                characteristic(CHARACTERISTIC_UART_PIN_PROTECT, PROPERTY_WRITE | PROPERTY_INDICATE),
                characteristic(CHARACTERISTIC_UART_AUTHEN_DATA, PROPERTY_WRITE | PROPERTY_INDICATE)));
        shadow.addDiscoverableService(service(SmartTrainerValues.SERVICE_BATTERY,
                characteristic(CHARACTERISTIC_BATTERY_LEVEL, PROPERTY_READ | PROPERTY_NOTIFY)));
        air.post(() -> {
            if (shadow.isClosed())
                return;
            link = gatt;
            subscribed.clear();
            authorized = false;
            gatt.connect();
        });
    }

    void onDisconnectRequest(BluetoothGatt gatt) {
        if (gatt != link)
            return;
        link = null;
        air.post(() -> {
            if (!((CollarGattShadow) Shadow.extract(gatt)).isClosed())
                callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (gatt != link)
            return false;
        UUID characteristic = descriptor.getCharacteristic().getUuid();
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            subscribed.remove(characteristic);
        else
            subscribed.add(characteristic);
        air.post(() -> callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != link || !characteristic.getUuid().toString().equals(CHARACTERISTIC_BATTERY_LEVEL))
            return false;
        air.post(() -> {
            byte[] value = batteryValue();
            characteristic.setValue(value);
            callback(gatt).onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** Called on whichever thread the app writes from; the answer follows on the main looper. */
    boolean onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != link)
            return false;
        byte[] frame = characteristic.getValue().clone();
        String uuid = characteristic.getUuid().toString();
        if (uuid.equals(CHARACTERISTIC_CORRECTION_COMMAND) && frame.length == 6 && frame[0] == LEAD && frame[1] == 0x36)
            corrections.add(frame);
        air.post(() -> {
            callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            answer(gatt, uuid, frame);
        });
        return true;
    }
    //endregion

    //region protocol
    private void answer(BluetoothGatt gatt, String uuid, byte[] frame) {
        if (frame.length < 3 || frame[0] != LEAD)
            return;
        if (uuid.equals(CHARACTERISTIC_UART_PIN_PROTECT) && frame[1] == 0x33 && frame[2] == 0x3d) {
            indicate(gatt, CHARACTERISTIC_UART_PIN_PROTECT, new byte[]{(byte) (pin == null ? 0x30 : 0x31)});
        } else if (uuid.equals(CHARACTERISTIC_UART_AUTHEN_DATA) && frame[1] == 0x39 && frame[2] == 0x37 && frame.length == 9) {
            indicate(gatt, CHARACTERISTIC_UART_AUTHEN_DATA, new byte[]{setPin(frame)});
        } else if (uuid.equals(CHARACTERISTIC_UART_AUTHEN_DATA) && frame[1] == 0x37 && frame[2] == 0x37 && frame.length == 7) {
            indicate(gatt, CHARACTERISTIC_UART_AUTHEN_DATA, new byte[]{authorize(new String(frame, 3, 4, StandardCharsets.US_ASCII))});
        } else if (uuid.equals(CHARACTERISTIC_CORRECTION_COMMAND) && frame[1] == 0x33 && frame[2] == 0x39 && authorized) {
            indicate(gatt, CHARACTERISTIC_UART_AUTHEN_DATA, serialCode);
        }
    }

    /** Stores the PIN when the two checksum bytes are the low 16 bits of the sum of its four bytes. */
    private byte setPin(byte[] frame) {
        int sum = frame[3] + frame[4] + frame[5] + frame[6];
        if (frame[7] != (byte) (sum >> 8) || frame[8] != (byte) sum)
            return 0x36;
        pin = new String(frame, 3, 4, StandardCharsets.US_ASCII);
        failedTries = 0;
        return 0x35;
    }

    private byte authorize(String candidate) {
        if (failedTries >= TRIES_BEFORE_LOCK_OUT)
            return 0x34;
        if (pin != null && pin.equals(candidate)) {
            failedTries = 0;
            authorized = true;
            return 0x32;
        }
        failedTries++;
        return 0x33;
    }

    private byte[] batteryValue() {
        BluetoothGattCharacteristic holder = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        holder.setValue(batteryLevel, FORMAT_SINT16, 0);
        return holder.getValue();
    }

    private void indicate(BluetoothGatt gatt, String uuid, byte[] value) {
        if (gatt != link || !subscribed.contains(UUID.fromString(uuid)))
            return;
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                characteristic.setValue(value);
                callback(gatt).onCharacteristicChanged(gatt, characteristic, value);
            }
        }
    }
    //endregion

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((CollarGattShadow) Shadow.extract(gatt)).getGattCallback();
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (!withoutClientConfiguration.contains(uuid))
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }
}
