/*
 * Drives the Remote and Settings tabs against a StandInCollar whose received commands build up in
 * its corrections list. Each test calls connect first: it turns Bluetooth on, grants location,
 * powers on a collar paired earlier, picks a button layout, sets intensity 5 and clears the
 * first-time help flags so presses send commands, then launches main and expects the connected
 * layout. touch sends one touch event at a view's horizontal centre and settles; pairs of down and
 * up calls press and release the hold-to-send buttons. Timing tests sleep in real time and accept
 * a range of pulse counts rather than one exact number.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.rensatix.blecollar3.domain.ble.SmartTrainerValues;
import net.rensatix.blecollar3.presentation.connection.BleConnectionScreen;
import net.rensatix.blecollar3.presentation.device_selection.DeviceListScreen;
import net.rensatix.blecollar3.presentation.increment_view.IncrementView;
import net.rensatix.blecollar3.presentation.increment_view.IncrementViewModel;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;
import net.rensatix.blecollar3.presentation.overlays.IncrementControlHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.StaticButtonHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.ToneButtonHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.VibrateButtonHelpOverlayScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.StandInCollar;

/** The Remote and Settings tabs with a connected stand-in collar. */
public class RemoteTest extends AppTestBase {
    /**
     * Set by connect, which every test calls first.
     */
    private StandInCollar collar;
    private MainTabbedScreen main;

    private void connect(int buttonLayout) {
        bluetoothOn();
        grantLocation();
        collar = StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        CollarConnectionTest.collarSetUpEarlier(collar);
        prefs().setButtonLayout(buttonLayout);
        prefs().setStimulationIntensity(5);
        prefs().setIsFirstTimeStaticButton(false);
        prefs().setIsFirstTimeVibrateButton(false);
        prefs().setIsFirstTimeToneButton(false);
        prefs().setIsFirstTimeIncrementControl(false);
        host.launch(MainTabbedScreen.class);
        main = top(MainTabbedScreen.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
    }

    private void touch(int id, int action) {
        View view = main.findViewById(id);
        // Down time and event time are 0, x is half the view's width, y is 1 px from the top and
        // meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, 1, 0));
        host.settle();
    }

    @Test
    public void heldStaticSendsItsLevelEvery333msAndALevelChangeAppliesToTheNextPulses() throws Exception {
        // Layout 1 puts static on button_stimulation.
        connect(1);
        touch(R.id.button_stimulation, MotionEvent.ACTION_DOWN);
        Thread.sleep(1100);
        // A tap on the intensity control while static is held raises the level from 5 to 6.
        touch(R.id.stimulation_intensity_increment_view, MotionEvent.ACTION_DOWN);
        touch(R.id.stimulation_intensity_increment_view, MotionEvent.ACTION_UP);
        assertEquals(6, prefs().getStimulationIntensity());
        Thread.sleep(700);
        touch(R.id.button_stimulation, MotionEvent.ACTION_UP);

        int sent = collar.corrections.size();
        // About 1.8 s of holding at one pulse per 333 ms is roughly 5.4 intervals, so 5 to 7
        // pulses are accepted; the first carries level 5 and the last level 6.
        assertTrue("pulses: " + sent, sent >= 5 && sent <= 7);
        assertArrayEquals(SmartTrainerValues.getStaticCorrectionMsg(5), collar.corrections.get(0));
        assertArrayEquals(SmartTrainerValues.getStaticCorrectionMsg(6), collar.corrections.get(sent - 1));
        Thread.sleep(500);
        // No further pulses arrive in the 500 ms after release.
        assertEquals(sent, collar.corrections.size());
    }

    @Test
    public void theIntensityControlShowsTheLevelsUpToTheCurrentOneActiveWithoutAnAlertValue() {
        connect(1);
        Map<String, Integer> colours = new HashMap<>();
        // The canvas override records each drawn label's paint colour, keyed by text, instead of
        // drawing; 15 distinct labels are expected.
        main.findViewById(R.id.stimulation_intensity_increment_view).draw(new Canvas(Bitmap.createBitmap(200, 900, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                colours.put(text, paint.getColor());
            }
        });
        assertEquals(15, colours.size());
        // At level 5 the labels "1" and "5" use the active colour and "6" the inactive one.
        assertEquals(IncrementViewModel.DEFAULT_NUMBER_ACTIVE_COLOR, (int) colours.get("1"));
        assertEquals(IncrementViewModel.DEFAULT_NUMBER_ACTIVE_COLOR, (int) colours.get("5"));
        assertEquals(IncrementViewModel.DEFAULT_NUMBER_INACTIVE_COLOR, (int) colours.get("6"));
    }

    @Test
    public void heldVibrateAndToneSendTheirCommands() throws Exception {
        connect(1);
        touch(R.id.button_vibrate, MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        touch(R.id.button_vibrate, MotionEvent.ACTION_UP);
        touch(R.id.button_tone, MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        touch(R.id.button_tone, MotionEvent.ACTION_UP);

        // The two holds leave four entries, with the vibrate command at index 1 and the tone
        // command at index 3.
        assertEquals(4, collar.corrections.size());
        assertArrayEquals(SmartTrainerValues.getVibrateCorrectionMsg(), collar.corrections.get(1));
        assertArrayEquals(SmartTrainerValues.getGoodToneMsg(), collar.corrections.get(3));
    }

    @Test
    public void staticIsCutOffAfter10AndAHalfSecondsThenLockedOutFor5() throws Exception {
        // In layout 3, holding button_vibrate sends static pulses.
        connect(3);
        touch(R.id.button_vibrate, MotionEvent.ACTION_DOWN);
        Thread.sleep(11000);
        host.settle();
        int sent = collar.corrections.size();
        // 10.5 s at one pulse per 333 ms is about 31.5 pulses, hence the range 31 to 33, after
        // which the cutoff dialog appears.
        assertTrue("pulses: " + sent, sent >= 31 && sent <= 33);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.cutoff), shadowOf(dialog).getTitle().toString());
        touch(R.id.button_vibrate, MotionEvent.ACTION_UP);

        // A press shortly after the cutoff falls inside the 5 s lockout and sends nothing.
        touch(R.id.button_vibrate, MotionEvent.ACTION_DOWN);
        Thread.sleep(400);
        touch(R.id.button_vibrate, MotionEvent.ACTION_UP);
        assertEquals(sent, collar.corrections.size());

        // Once the lockout has passed, a 200 ms press sends exactly one pulse.
        Thread.sleep(5000);
        touch(R.id.button_vibrate, MotionEvent.ACTION_DOWN);
        Thread.sleep(200);
        touch(R.id.button_vibrate, MotionEvent.ACTION_UP);
        assertEquals(sent + 1, collar.corrections.size());
    }

    @Test
    public void batteryShowsOnTheBadgeAndInItsToast() {
        connect(1);
        TextView badge = main.findViewById(R.id.battery_indicator);
        // The collar starts out shown as full, with battery_100.
        assertEquals(R.drawable.battery_100, shadowOf(badge.getBackground()).getCreatedFromResId());

        // 72 % is stored as the last level read, switches the badge to battery_75 and is the text
        // of the toast shown on tapping the badge.
        collar.setBatteryLevel(72);
        host.settle();
        assertEquals(72, prefs().getLastBatteryLevelRead());
        assertEquals(R.drawable.battery_75, shadowOf(badge.getBackground()).getCreatedFromResId());
        badge.performClick();
        assertEquals("Battery: 72%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheSignalOfTheCollar() throws Exception {
        connect(1);
        click(R.id.tab_settings);
        TextView signal = main.findViewById(R.id.signal_strength_name);
        assertEquals("Good", signal.getText().toString());

        // After -85 the label reads Medium once the 3.2 s wait and a settle have passed, and the
        // value is stored as the last RSSI read.
        collar.setSignal(-85);
        Thread.sleep(3200);
        host.settle();
        assertEquals("Medium", signal.getText().toString());
        assertEquals(-85, prefs().getLastRssiLevelRead());
    }

    @Test
    public void selectingACollarDisconnectsTheCollarAndOpensTheDeviceList() {
        connect(1);
        click(R.id.tab_settings);
        click(R.id.selectedCollarField);

        top(DeviceListScreen.class);
        // Selecting a collar unlinks the current one, and 3 s later it has still not reconnected.
        assertFalse(collar.isLinked());
        host.advance(3000);
        assertFalse(collar.isLinked());
    }

    @Test
    public void withAutoConnectADroppedLinkIsRetriedAndTheCollarAuthorizedAgain() {
        connect(1);
        // With auto-connect on, the drop opens the connection screen a second time (the first was
        // the initial connect) and ends back on main, linked and authorized.
        collar.dropLink(19);
        host.settle();

        assertEquals(2, opened.stream().filter(("opened " + BleConnectionScreen.class.getName())::equals).count());
        top(MainTabbedScreen.class);
        assertTrue(collar.isLinked());
        assertTrue(main.getCollarCommander().isAuthorized());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
    }

    @Test
    public void withoutAutoConnectADroppedLinkStaysDown() {
        connect(1);
        click(R.id.tab_settings);
        ((View) main.findViewById(R.id.auto_connect_switch)).performClick();
        assertFalse(prefs().getAutoConnectMode());

        collar.dropLink(19);
        host.advance(3000);
        assertFalse(collar.isLinked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_connected_layout).getVisibility());
    }

    @Test
    public void lockingTheScreenDisconnectsTheCollarUntilConnectIsTapped() {
        connect(1);
        // Turning the screen off unlinks the collar, and only the first connection screen was ever
        // opened, so no retry took place.
        host.turnScreenOff();
        host.advance(3000);
        assertFalse(collar.isLinked());
        assertEquals(1, opened.stream().filter(("opened " + BleConnectionScreen.class.getName())::equals).count());

        // After the screen is back on, main shows not connected until connect is tapped, which
        // links the collar again.
        host.turnScreenOn();
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_connected_layout).getVisibility());
        click(R.id.button_connect);
        top(MainTabbedScreen.class);
        assertTrue(collar.isLinked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
    }

    @Test
    public void buttonsArePlacedByPrimaryCorrectionAndHand() {
        // Layout 2 swaps the faces of the big buttons: button_stimulation shows vibrate and
        // button_vibrate shows static, and with the right hand the tone button sits right of
        // centre.
        connect(2);
        View holder = main.findViewById(R.id.layout_holder);
        assertEquals(R.drawable.vib_large, background(R.id.button_stimulation));
        assertEquals(R.drawable.stim_large, background(R.id.button_vibrate));
        assertTrue(main.findViewById(R.id.button_tone).getX() > holder.getWidth() / 2f);

        click(R.id.tab_settings);
        // Left hand plus the static row puts static back on button_stimulation, shows tone on
        // button_tone and moves tone left of centre.
        click(R.id.orientation_image_left);
        click(R.id.dialog_row_static);
        click(R.id.tab_remote);
        assertEquals(R.drawable.stim_large, background(R.id.button_stimulation));
        assertEquals(R.drawable.tone_large, background(R.id.button_tone));
        assertTrue(main.findViewById(R.id.button_tone).getX() < holder.getWidth() / 2f);
    }

    /**
     * Returns the resource id of the view's background drawable.
     */
    private int background(int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void firstPressesShowTheirHelpOverBlurredScreensInsteadOfCommands() throws Exception {
        connect(1);
        // The first-time flags are turned back on after connect, so each first press opens its
        // help overlay instead of sending.
        prefs().setIsFirstTimeStaticButton(true);
        prefs().setIsFirstTimeVibrateButton(true);
        prefs().setIsFirstTimeToneButton(true);
        prefs().setIsFirstTimeIncrementControl(true);
        int[] controls = {R.id.button_stimulation, R.id.button_vibrate, R.id.button_tone, R.id.stimulation_intensity_increment_view};
        Class<?>[] overlays = {StaticButtonHelpOverlayScreen.class, VibrateButtonHelpOverlayScreen.class,
                ToneButtonHelpOverlayScreen.class, IncrementControlHelpOverlayScreen.class};
        for (int i = 0; i < controls.length; i++) {
            touch(controls[i], MotionEvent.ACTION_DOWN);
            touch(controls[i], MotionEvent.ACTION_UP);
            assertEquals(overlays[i], host.top().getClass());
            // Each overlay's window background is a bitmap; OK returns to main before the next
            // control is tried.
            assertTrue(host.top().getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
            tap(R.string.word_ok);
            top(MainTabbedScreen.class);
        }
        // The press on the intensity control during its help changed nothing, and no command was
        // sent.
        assertEquals(5, prefs().getStimulationIntensity());
        Thread.sleep(100);
        assertTrue(collar.corrections.isEmpty());

        // With every help shown, a tone press now sends the tone command as the first correction.
        touch(R.id.button_tone, MotionEvent.ACTION_DOWN);
        Thread.sleep(100);
        touch(R.id.button_tone, MotionEvent.ACTION_UP);
        assertArrayEquals(SmartTrainerValues.getGoodToneMsg(), collar.corrections.get(0));
    }
}
