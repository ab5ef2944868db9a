/*
 * Exercises the main tabbed screen: tab switching and its analytics events, the branches of the
 * connect button, the rate-app dialog, the migration alert's timing and choices, a returning start
 * that reconnects the collar, and the settings rows. The tests share the host, the preferences and
 * the opened list from AppTestBase, whose entries are compared against "opened <class name>" and
 * against STORE. Tests that expect the store page call storeInstalled before launching, so that an
 * activity resolves the market intent. Analytics are checked through lines logged under the
 * FirebaseAnalytics tag and captured by Robolectric's ShadowLog.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovo.rscbaselibrary.presentation.customer_service.CustomerServiceActivity;

import net.rensatix.blecollar3.presentation.connection.BleConnectionScreen;
import net.rensatix.blecollar3.presentation.device_selection.DeviceListScreen;
import net.rensatix.blecollar3.presentation.intro.SplashScreen;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;
import net.rensatix.blecollar3.presentation.migration.MigrationAlertScreen;
import net.rensatix.blecollar3.presentation.overlays.AutoConnectHelpOverlayScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

import standin.StandInCollar;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTestBase {
    /**
     * The exact recorded text for a store hand-off; because tests compare it with contains, any
     * change to the market URI or the package name makes them fail.
     */
    private static final String STORE = "handed to another app: android.intent.action.VIEW market://details?id=net.rensatix.blecollar3";

    /**
     * Prepares a returning user, launches main and returns the activity that top reports as
     * MainTabbedScreen.
     */
    private MainTabbedScreen openMain() {
        returningUser();
        host.launch(MainTabbedScreen.class);
        return top(MainTabbedScreen.class);
    }

    /**
     * Substring match on any FirebaseAnalytics line, so an event name or an item_id parameter is
     * found inside a longer logged parameter dump.
     */
    private static boolean analyticsLogged(String text) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Registers a resolver for the market VIEW intent in the shadow package manager; without it no
     * activity matches that intent. The package and activity names are arbitrary labels.
     */
    private static void storeInstalled() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.rensatix.blecollar3")), store);
    }

    @Test
    public void tabsShowOneFragmentAtATimeAndTrackTheirScreens() {
        MainTabbedScreen main = openMain();
        // The remote tab's layout_holder shows at launch and is hidden once help is selected, so
        // only one tab's fragment is visible at a time.
        assertTrue(main.findViewById(R.id.layout_holder).isShown());

        click(R.id.tab_help);
        assertFalse(main.findViewById(R.id.layout_holder).isShown());
        assertTrue(analyticsLogged("screen_main_tab_help_clicked"));
        assertTrue(analyticsLogged("item_id=dashboard_help"));
        assertTrue(showsText(R.string.help_text));

        click(R.id.tab_settings);
        assertTrue(main.findViewById(R.id.version_number).isShown());
        assertTrue(analyticsLogged("item_id=dashboard_settings"));

        // Back on remote, the not-connected layout shows because no collar is linked in this test,
        // and the settings version number is hidden again.
        click(R.id.tab_remote);
        assertTrue(main.findViewById(R.id.not_connected_layout).isShown());
        assertFalse(main.findViewById(R.id.version_number).isShown());
    }

    @Test
    public void connectAsksForBluetoothThenOpensTheDeviceListOrTheSelectedCollar() {
        grantLocation();
        // With auto-connect off the screen does not connect by itself, so each press of connect
        // decides the outcome.
        prefs().setAutoConnectMode(false);
        openMain();
        click(R.id.button_connect);
        // With Bluetooth off, the press raises the BTUnavail dialog and the main screen stays on
        // top.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.BTUnavail), shadowOf(dialog).getTitle().toString());
        top(MainTabbedScreen.class);

        // With Bluetooth on but no saved collar address, connect opens the device list, and back
        // returns to main.
        bluetoothOn();
        click(R.id.button_connect);
        top(DeviceListScreen.class);
        tap(R.string.word_back);

        // With a saved address and that collar powered on, connect goes straight to the connection
        // screen and passes the address as COLLAR_ID.
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        click(R.id.button_connect);
        BleConnectionScreen connection = top(BleConnectionScreen.class);
        assertEquals(COLLAR_ADDRESS, connection.getIntent().getStringExtra(BleConnectionScreen.COLLAR_ID));
    }

    @Test
    public void theRateAppDialogIsOfferedOnceAndOpensTheStore() {
        storeInstalled();
        // A run count of 1 makes this launch offer the dialog, and offering it sets the count to
        // 0.
        prefs().setRateAppRunCount(1);
        openMain();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.rate_app), shadowOf(dialog).getTitle().toString());
        assertEquals(0, prefs().getRateAppRunCount());
        assertTrue(analyticsLogged("screen_main_tab_rate_app_dialog_open"));

        // The positive button hands the store URI to another app; settle lets that happen before
        // opened is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(opened.contains(STORE));
    }

    @Test
    public void theMigrationAlertIsNotShownWithinItsInterval() {
        // With the migration date as returningUser leaves it, no alert screen is opened.
        openMain();
        assertFalse(opened.contains("opened " + MigrationAlertScreen.class.getName()));
    }

    @Test
    public void theMigrationAlertIsShownAfterItsIntervalAndRemindLaterReturnsToMain() {
        returningUser();
        // A date three days back puts the alert on top when main is launched.
        prefs().setLastShownMigrationAlert(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        host.launch(MainTabbedScreen.class);
        MigrationAlertScreen alert = top(MigrationAlertScreen.class);
        assertEquals(app().getString(R.string.migration_title), ((TextView) alert.findViewById(R.id.tvTitle)).getText().toString());
        // Showing the alert stamps its date with the current time; the one-minute bound leaves
        // slack for the test's own run time.
        assertTrue(System.currentTimeMillis() - prefs().getLastShownMigrationAlert() < 60000);

        tap(R.string.migration_remind_later);
        // Remind later finishes the alert with RESULT_CANCEL, returns to main and does not open
        // the store.
        assertEquals((int) MigrationAlertScreen.RESULT_CANCEL, shadowOf(alert).getResultCode());
        top(MainTabbedScreen.class);
        assertFalse(opened.contains(STORE));
    }

    /** Starts the app as a returning user whose collar, at 88 %, was set up earlier. */
    private StandInCollar startWithTheCollarSetUpEarlier(Date lastShownMigrationAlert) {
        // Bluetooth, the location grant and a powered collar that was paired earlier let the
        // splash screen go on without prompts; advancing 1000 ms moves the start past the splash
        // screen.
        bluetoothOn();
        grantLocation();
        StandInCollar collar = StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL);
        collar.setBatteryLevel(88);
        CollarConnectionTest.collarSetUpEarlier(collar);
        prefs().setLastShownMigrationAlert(lastShownMigrationAlert);
        host.launch(SplashScreen.class);
        host.advance(1000);
        return collar;
    }

    @Test
    public void aReturningStartWithTheMigrationAlertDueConnectsTheCollarAndShowsItsBattery() {
        // Date 0 makes the alert long overdue, so it comes first; remind later then shows main
        // with the collar already connected.
        startWithTheCollarSetUpEarlier(new Date(0));
        tap(R.string.migration_remind_later);

        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
        // At 88 % the badge uses battery_75; RemoteTest shows 72 % giving the same drawable.
        assertEquals(R.drawable.battery_75, shadowOf(main.findViewById(R.id.battery_indicator).getBackground()).getCreatedFromResId());
    }

    @Test
    public void backOnTheMainScreenLeavesTheAppAndLetsTheCollarGo() {
        // The current date means the alert is not due, so the start lands on main with the collar
        // authorized.
        StandInCollar collar = startWithTheCollarSetUpEarlier(new Date());
        assertTrue(top(MainTabbedScreen.class).getCollarCommander().isAuthorized());

        // Back leaves the app and unlinks the collar; a link drop afterwards, followed by 3 s of
        // advanced time, does not bring the link back.
        host.pressBack();
        assertNull(host.top());
        assertFalse(collar.isLinked());
        collar.dropLink(19);
        host.advance(3000);
        assertFalse(collar.isLinked());
    }

    @Test
    public void theStartCanForceTheMigrationAlertWhoseDownloadOpensTheStore() {
        storeInstalled();
        returningUser();
        // The extra_force_migration_alert extra shows the alert even though returningUser's date
        // alone does not.
        host.launch(SplashScreen.class, new Intent(app(), SplashScreen.class).putExtra("extra_force_migration_alert", true));
        host.advance(1000);
        MigrationAlertScreen alert = top(MigrationAlertScreen.class);

        tap(R.string.migration_download);
        // Download finishes the alert with RESULT_CONTINUE, sets EXTRA_RESULT_OPEN_PLAY_STORE in
        // the result intent, and the store page is opened.
        assertEquals((int) MigrationAlertScreen.RESULT_CONTINUE, shadowOf(alert).getResultCode());
        assertTrue(shadowOf(alert).getResultIntent().getBooleanExtra(MigrationAlertScreen.EXTRA_RESULT_OPEN_PLAY_STORE, false));
        assertTrue(opened.contains(STORE));
    }

    @Test
    public void settingsRowsStoreTheirChoiceAndShowIt() {
        // The saved address, serial number and PIN feed the collar rows checked below.
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        prefs().setSerialNumber(SERIAL);
        prefs().setPinForCollar(COLLAR_ADDRESS, "1234");
        prefs().setAutoConnectMode(false);
        storeInstalled();
        MainTabbedScreen main = openMain();
        click(R.id.tab_settings);
        assertEquals("v1.0.26", ((TextView) main.findViewById(R.id.version_number)).getText().toString());
        assertEquals("#17AB", ((TextView) main.findViewById(R.id.selected_collar_addr)).getText().toString());
        assertEquals("PIN: 1234", ((TextView) main.findViewById(R.id.selected_collar_name)).getText().toString());

        // The vibrate row stores button layout 2 and moves the radio drawable from tone to
        // vibrate.
        click(R.id.dialog_row_vibrate);
        assertEquals(2, prefs().getButtonLayout());
        assertEquals(R.drawable.radio_button_on, radio(R.id.check_vibrate));
        assertEquals(R.drawable.radio_button_off, radio(R.id.check_tone));

        // Left-handed clears the right-handed flag and swaps the on and off colours of the two
        // indicators.
        click(R.id.orientation_image_left);
        assertFalse(prefs().getIsRightHanded());
        assertEquals(app().getColor(R.color.IndicatorOn), ((ColorDrawable) main.findViewById(R.id.orientation_indicator_left).getBackground()).getColor());
        assertEquals(app().getColor(R.color.IndicatorOff), ((ColorDrawable) main.findViewById(R.id.orientation_indicator_right).getBackground()).getColor());

        click(R.id.auto_connect_switch);
        assertTrue(prefs().getAutoConnectMode());

        // The help overlay's window background is a BitmapDrawable; OK returns to main.
        click(R.id.AutoConnectInfo);
        AutoConnectHelpOverlayScreen overlay = top(AutoConnectHelpOverlayScreen.class);
        assertTrue(overlay.getWindow().getDecorView().getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        tap(R.string.word_ok);
        top(MainTabbedScreen.class);

        click(R.id.customer_service);
        top(CustomerServiceActivity.class);
        tap(R.string.close);

        click(R.id.rate_app);
        assertTrue(opened.contains(STORE));
    }

    /**
     * Returns the resource id that the radio ImageView's drawable was created from, so checks
     * compare drawable ids rather than pixels.
     */
    private int radio(int id) {
        return shadowOf(((ImageView) host.top().findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
