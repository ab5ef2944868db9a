/*
 * Drives whole connection flows against StandInCollar, from the main screen through the device
 * list and the connection screen. Each test checks what the steps leave behind: the screen on top,
 * visible layouts, toasts, dialogs, the PIN on the collar, and the address, serial and PIN stored
 * in preferences. Class-level helpers set up a returning user with a collar chosen earlier, a
 * connect by hand with auto-connect off, and PIN entry on the four wheels.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.rensatix.blecollar3.domain.ble.SmartTrainerValues;
import net.rensatix.blecollar3.presentation.connection.BleConnectionScreen;
import net.rensatix.blecollar3.presentation.device_selection.DeviceListScreen;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCollar;

public class CollarConnectionTest extends AppTestBase {

    @Test
    public void aNewCollarIsFoundGivenAPinAndConnectedFromTheMainScreen() {
        returningUser();
        bluetoothOn();
        grantLocation();
        StandInCollar collar = StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        host.launch(MainTabbedScreen.class);

        // No collar is selected, so Connect takes MainTabbedScreen's device-list branch; advancing
        // 5000 ms lets the scan end with the one collar listed.
        click(R.id.button_connect);
        DeviceListScreen list = top(DeviceListScreen.class);
        host.advance(5000);
        ListView rows = list.findViewById(R.id.content_devices_found);
        assertEquals(1, rows.getCount());
        View row = rows.getChildAt(0);
        assertEquals("RensaTix Smart Dog Trainer", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("#66d1", ((TextView) row.findViewById(R.id.collarId)).getText().toString());

        // Picking the row opens the connection screen on the set-PIN layout, whose four pickers
        // hold the PIN that Use then writes to the collar.
        row.findViewById(R.id.device_row).performClick();
        host.settle();
        BleConnectionScreen connection = top(BleConnectionScreen.class);
        assertEquals(View.VISIBLE, connection.findViewById(R.id.layout_set_pin).getVisibility());
        String pin = "" + digit(R.id.digit_one) + digit(R.id.digit_two) + digit(R.id.digit_three) + digit(R.id.digit_four);

        // After Use, main is on top again with the connected panel shown, and the same PIN is both
        // on the collar and in preferences with the address and serial.
        tap(R.string.use);
        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals(pin, collar.getPin());
        assertEquals(COLLAR_ADDRESS, prefs().getSelectedDeviceAddr());
        assertEquals(SERIAL, prefs().getSelectedSerialNumber());
        assertEquals(pin, prefs().getPinForCollar(COLLAR_ADDRESS));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
        assertTrue(main.getCollarCommander().isAuthorized());
    }

    /**
     * Under the fa qualifier the digits are read as ints from the pickers, so the expected PIN is
     * plain digits whatever the wheels display. Because the collar is selected before launch,
     * auto-connect opens the connection screen straight from onCreate.
     */
    @Test
    @Config(qualifiers = "fa")
    public void aPinChosenUnderALanguageWithItsOwnDigitsIsSetInPlainDigits() {
        returningUser();
        bluetoothOn();
        grantLocation();
        StandInCollar collar = StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        host.launch(MainTabbedScreen.class);
        top(BleConnectionScreen.class);
        String pin = "" + digit(R.id.digit_one) + digit(R.id.digit_two) + digit(R.id.digit_three) + digit(R.id.digit_four);

        tap(R.string.use);
        top(MainTabbedScreen.class);
        assertEquals(pin, collar.getPin());
        assertEquals(pin, prefs().getPinForCollar(COLLAR_ADDRESS));
    }

    private int digit(int id) {
        // getValue returns an int, so the string built from four calls is plain digits; for
        // example 0, 7, 1 and 3 give "0713".
        return ((NumberPicker) host.top().findViewById(id)).getValue();
    }

    /** A returning user whose collar was set up earlier: the main screen connects by itself. */
    static void collarSetUpEarlier(StandInCollar collar) {
        returningUser();
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        prefs().setPinForCollar(COLLAR_ADDRESS, "1234");
        collar.withPin("1234");
    }

    @Test
    public void aCollarWithItsPinStoredIsAuthorizedWithoutInput() {
        bluetoothOn();
        grantLocation();
        collarSetUpEarlier(StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL));
        host.launch(MainTabbedScreen.class);

        MainTabbedScreen main = top(MainTabbedScreen.class);
        // The connection screen did open, as recorded in opened, yet main is back on top and
        // connected, so that screen closed without asking for anything.
        assertTrue(opened.contains("opened " + BleConnectionScreen.class.getName()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
        assertEquals(SERIAL, prefs().getSelectedSerialNumber());
    }

    /** With auto-connect off and the collar selected: Connect on the main screen opens its connection. */
    private StandInCollar connectByHand(StandInCollar collar) {
        grantLocation();
        returningUser();
        prefs().setAutoConnectMode(false);
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        host.launch(MainTabbedScreen.class);
        click(R.id.button_connect);
        return collar;
    }

    @Test
    public void aCollarWhoseCodeBeginsWithADigitIsAuthorized() {
        bluetoothOn();
        grantLocation();
        // A serial that begins with a digit is stored as given and still authorizes.
        collarSetUpEarlier(StandInCollar.powerOn(COLLAR_ADDRESS, "300042170042"));
        host.launch(MainTabbedScreen.class);

        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals("300042170042", prefs().getSelectedSerialNumber());
        assertTrue(main.getCollarCommander().isAuthorized());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
    }

    @Test
    public void aCollarWithoutADescriptorToSubscribeWithDoesNotCrashTheApp() {
        bluetoothOn();
        grantLocation();
        // The battery characteristic has no client configuration here; the link still completes
        // and the battery indicator shows the battery_100 drawable.
        collarSetUpEarlier(StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL).withoutClientConfiguration(SmartTrainerValues.CHARACTERISTIC_BATTERY_LEVEL));
        host.launch(MainTabbedScreen.class);
        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals(R.drawable.battery_100, shadowOf(main.findViewById(R.id.battery_indicator).getBackground()).getCreatedFromResId());

        host.pressBack();
        // A second collar at the same address, this time lacking the PIN-protect configuration,
        // leaves the connection screen on its connecting layout instead of ending the process.
        StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL).withPin("1234").withoutClientConfiguration(SmartTrainerValues.CHARACTERISTIC_UART_PIN_PROTECT);
        host.launch(MainTabbedScreen.class);
        BleConnectionScreen connection = top(BleConnectionScreen.class);
        assertEquals(View.VISIBLE, connection.findViewById(R.id.connecting_layout).getVisibility());
    }

    @Test
    public void anUnknownPinIsAskedForAndAWrongOneAskedForAgain() {
        bluetoothOn();
        // The collar's PIN is unknown to the app, so the connection screen asks for it on the
        // authorize layout. A wrong PIN shows a toast and keeps that layout; the right one returns
        // to main and is stored.
        connectByHand(StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL).withPin("4321"));
        BleConnectionScreen connection = top(BleConnectionScreen.class);
        assertEquals(View.VISIBLE, connection.findViewById(R.id.layout_authorize).getVisibility());

        enterPin("4320");
        assertEquals("PIN Authorization Failed.", ShadowToast.getTextOfLatestToast());
        top(BleConnectionScreen.class);
        assertEquals(View.VISIBLE, connection.findViewById(R.id.layout_authorize).getVisibility());

        enterPin("4321");
        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals("4321", prefs().getPinForCollar(COLLAR_ADDRESS));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
    }

    @Test
    public void tooManyWrongPinsLockTheCollarOut() {
        bluetoothOn();
        grantLocation();
        StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL).withPin("4321");
        // The device list is launched directly, with no stored address or PIN, so the picked
        // collar leads to PIN entry.
        host.launch(DeviceListScreen.class);
        host.advance(5000);
        ((ListView) host.top().findViewById(R.id.content_devices_found)).getChildAt(0).performClick();
        host.settle();

        // Each of the first TRIES_BEFORE_LOCK_OUT wrong PINs gives the failure toast; the correct
        // PIN after them gets the locked toast, and the connection screen stays.
        for (int i = 0; i < StandInCollar.TRIES_BEFORE_LOCK_OUT; i++) {
            enterPin("0000");
            assertEquals("PIN Authorization Failed.", ShadowToast.getTextOfLatestToast());
        }
        enterPin("4321");
        assertEquals("PIN Authorization Failed.  Locked.", ShadowToast.getTextOfLatestToast());
        top(BleConnectionScreen.class);
    }

    private void enterPin(String pin) {
        // Each character becomes its wheel value by subtracting '0', so "4320" sets 4, 3, 2 and 0;
        // the PIN must be four ASCII digits.
        int[] wheels = {R.id.enter_pin_digit_one, R.id.enter_pin_digit_two, R.id.enter_pin_digit_three, R.id.enter_pin_digit_four};
        for (int i = 0; i < 4; i++)
            ((NumberPicker) host.top().findViewById(wheels[i])).setValue(pin.charAt(i) - '0');
        tap(R.string.authorize);
    }

    @Test
    public void fourFailedAttemptsShowTheCouldNotConnectDialogWhoseRetryAndOkWork() {
        bluetoothOn();
        StandInCollar collar = connectByHand(StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL));

        // The first three drops are retried without a dialog, and the collar is linked again after
        // each; the fourth drop shows the could-not-connect dialog.
        for (int attempt = 1; attempt <= 3; attempt++) {
            collar.dropLink(133);
            host.settle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(collar.isLinked());
        }
        collar.dropLink(133);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.couldNotConnect), shadowOf(dialog).getTitle().toString());

        // Retry relinks and returns to the set-PIN layout; after one more drop, the negative
        // button returns to main on the not-connected panel.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(collar.isLinked());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_set_pin).getVisibility());

        collar.dropLink(133);
        host.settle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_connected_layout).getVisibility());
    }

    @Test
    public void backOnTheConnectionScreenDisconnectsTheCollar() {
        bluetoothOn();
        grantLocation();
        returningUser();
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        StandInCollar collar = StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        host.launch(MainTabbedScreen.class);
        top(BleConnectionScreen.class);
        assertTrue(collar.isLinked());

        // Back on the connection screen drops the link before main returns, and main then shows
        // the not-connected panel.
        host.pressBack();
        assertFalse(collar.isLinked());
        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertFalse(main.getCollarCommander().isConnected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_connected_layout).getVisibility());
    }

    @Test
    public void theDeviceListTellsWhenNoCollarIsFoundOrBluetoothIsOffAndRescans() {
        grantLocation();
        host.launch(DeviceListScreen.class);
        // With Bluetooth off, the list opens showing the long Bluetooth-unavailable text.
        TextView message = host.top().findViewById(R.id.no_device_found_text);
        assertEquals(app().getString(R.string.BTUnavailLong), message.getText().toString());

        bluetoothOn();
        // With Bluetooth on, Rescan shows the scanning layout, and after 5000 ms with no collar
        // powered on the message reads noCollarFound.
        tap(R.string.rescan);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.scanning_layout).getVisibility());
        host.advance(5000);
        assertEquals(app().getString(R.string.noCollarFound), message.getText().toString());

        StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        StandInCollar.powerOn("C0:11:A2:00:00:43", "RTX-004218AB");
        // The first rescan runs 3000 ms, then a second rescan restarts the scan. At 2500 ms later
        // (5500 after the first rescan) it is still scanning; after 2500 more, 5000 after the
        // second rescan, the list shows both collars.
        tap(R.string.rescan);
        host.advance(3000);
        tap(R.string.rescan);
        host.advance(2500);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.scanning_layout).getVisibility());
        host.advance(2500);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.device_list_layout).getVisibility());
        assertEquals(2, ((ListView) host.top().findViewById(R.id.content_devices_found)).getCount());
    }

    @Test
    public void noCollarClearsTheSelectionAndBackCloses() {
        grantLocation();
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        prefs().setSelectedDeviceName("RensaTix Smart Dog Trainer");
        host.launch(DeviceListScreen.class);
        // No collar empties the stored address and name and closes the list; Back closes it as
        // well.
        tap(R.string.no_collar);
        assertEquals("", prefs().getSelectedDeviceAddr());
        assertEquals("", prefs().getSelectedDeviceName());
        assertNull(host.top());

        host.launch(DeviceListScreen.class);
        tap(R.string.word_back);
        assertNull(host.top());
    }
}
