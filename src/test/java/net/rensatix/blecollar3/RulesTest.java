/*
 * Checks the app's fixed rules without any screens running: hashing and collar ids, signal bands,
 * the bounds of the level control, the bytes of outgoing frames with their PIN checksum, and how
 * CollarCommander sorts incoming indications into events. Each test calls the production code
 * directly and compares it with literal expected values. The indicate helper builds a
 * characteristic by hand, so event parsing is exercised without a Bluetooth link.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.LayoutInflater;
import android.view.View;

import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.data.strings.HashMaker;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.ble.IHandleCollarCommanderEvents;
import net.rensatix.blecollar3.domain.ble.SmartTrainerValues;
import net.rensatix.blecollar3.domain.collar.CollarFormatter;
import net.rensatix.blecollar3.presentation.increment_view.IncrementView;
import net.rensatix.blecollar3.presentation.increment_view.IncrementViewListener;
import net.rensatix.blecollar3.presentation.utility.CollarUtils;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RulesTest extends AppTestBase {

    @Test
    public void hashesAndCollarIds() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashMaker.SHA1("abc"));
        // PartialSHA1 keeps the last n hex digits of the full digest: "d0d89d" is the tail of the
        // SHA-1 value above.
        assertEquals("d0d89d", HashMaker.PartialSHA1("abc", 6));

        // The cases pinned here are as follows. Null and a short value give an empty id. A
        // 12-character serial such as "RTX-004217AB" gives "#" plus its last four characters. An
        // address gives "#" plus four hex digits of its hash.
        assertEquals("", CollarFormatter.collarId(null));
        assertEquals("", CollarFormatter.collarId("123"));
        assertEquals("#17AB", CollarFormatter.collarId("RTX-004217AB"));
        assertEquals("#" + HashMaker.PartialSHA1(COLLAR_ADDRESS, 4), CollarFormatter.collarId(COLLAR_ADDRESS));
    }

    @Test
    public void signalBands() {
        // The band edges are inclusive at the top: -100 is already medium and -70 already good. A
        // positive reading falls outside every band.
        assertEquals(CollarUtils.SIGNAL_TYPE_WEAK, CollarUtils.getSignalType(-101));
        assertEquals(CollarUtils.SIGNAL_TYPE_MEDIUM, CollarUtils.getSignalType(-100));
        assertEquals(CollarUtils.SIGNAL_TYPE_MEDIUM, CollarUtils.getSignalType(-71));
        assertEquals(CollarUtils.SIGNAL_TYPE_GOOD, CollarUtils.getSignalType(-70));
        assertEquals(CollarUtils.SIGNAL_TYPE_UNKNOWN, CollarUtils.getSignalType(1));
    }

    @Test
    public void theLevelControlStaysWithinItsBoundsAndAsksItsListener() {
        // The level control is taken from the inflated remote layout, so it runs with the
        // production XML settings. The one-element array lets the listener's veto be switched off
        // later.
        View remote = LayoutInflater.from(app()).inflate(R.layout.fragment_main, null);
        IncrementView level = remote.findViewById(R.id.stimulation_intensity_increment_view);
        List<Integer> changes = new ArrayList<>();
        boolean[] allow = {true};
        level.setIncrementViewListener(new IncrementViewListener() {
            public boolean onIncrementButtonPressed() { return allow[0]; }
            public boolean onDecrementButtonPressed() { return allow[0]; }
            public void onValueChanged(int value) { changes.add(value); }
        });

        level.setValue(16);
        level.setValue(0);
        level.setValue(15);
        level.plusButtonDown();
        assertEquals(15, level.getValue());
        level.setValue(1);
        level.minusButtonDown();
        allow[0] = false;
        level.plusButtonDown();
        assertEquals(1, level.getValue());
        assertEquals(List.of(15, 1), changes);
    }

    @Test
    public void framesAndTheirChecksum() {
        assertArrayEquals(new byte[]{0x55, 0x36, 0x31, 0x32, 0x33, '?'}, SmartTrainerValues.getStaticCorrectionMsg(15));
        // Levels outside 1..15 produce the same frame as level 1.
        assertArrayEquals(SmartTrainerValues.getStaticCorrectionMsg(1), SmartTrainerValues.getStaticCorrectionMsg(0));
        assertArrayEquals(SmartTrainerValues.getStaticCorrectionMsg(1), SmartTrainerValues.getStaticCorrectionMsg(16));

        CollarCommander commander = DependencyFactory.makeCollarCommander();
        // The checksum is the byte sum of the four PIN characters, split into a high byte and a
        // low byte. "1234" gives 0x31+0x32+0x33+0x34 = 0xCA. "9999" gives 4 × 0x39 = 0xE4. Both
        // sums are below 256, so the high byte is 0.
        assertArrayEquals(new byte[]{0x00, (byte) 0xCA}, commander.getChecksumBytes(commander.getPinBytes("1234")));
        assertArrayEquals(new byte[]{0x00, (byte) 0xE4}, commander.getChecksumBytes(commander.getPinBytes("9999")));
    }

    @Test
    public void indicationsAreToldApartByCharacteristicAndStatusByte() {
        List<String> events = new ArrayList<>();
        CollarCommander commander = DependencyFactory.makeCollarCommander();
        // The dynamic proxy records every handler call as its method name plus its first argument,
        // so the assertion below checks both the order and the payload.
        commander.setEventHandler((IHandleCollarCommanderEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IHandleCollarCommanderEvents.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));

        // The same status byte means different things on different characteristics. On
        // PIN_PROTECT, 0x30 and 0x31 report whether a PIN exists. On AUTHEN_DATA, 0x35 and 0x36
        // report a PIN write, and 0x33 and 0x34 report a failed or locked-out login.
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT, 0x30);
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT, 0x31);
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, 0x35);
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, 0x36);
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, 0x33);
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, 0x34);
        // A longer AUTHEN_DATA value counts as a successful login. The trailing "==" is dropped
        // from the serial it passes on.
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_UART_AUTHEN_DATA, 'R', 'T', 'X', '-', '0', '0', '4', '2', '1', '7', '=', '=');
        // The battery value is little-endian: 0x2c, 0x01 is 0x012C = 300.
        indicate(commander, SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL, 0x2c, 0x01);

        assertEquals(List.of("onNoPinDetected", "onPinDetected", "onPinWriteSucceeded", "onPinWriteFailed",
                "onAuthorizationFailed", "onAuthorizationLockedOut", "onAuthorizationSucceeded RTX-004217", "onBatteryRead 300"), events);
    }

    /**
     * Delivers bytes as if the collar had indicated them. Each int is narrowed to a byte, so
     * 0xCA-style literals fit, and onCharacteristicChanged is called directly with no GATT link.
     */
    private static void indicate(CollarCommander commander, String uuid, int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        commander.onCharacteristicChanged(characteristic);
    }
}
