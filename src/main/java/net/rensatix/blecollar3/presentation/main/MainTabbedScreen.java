/*
 * The main screen: hosts the Remote, Help and Settings tabs, sends the Remote tab's commands to the
 * collar and routes the collar's events to the tabs while it is in front. It opens the connection
 * screen or the device list to connect, connects by itself when auto-connect is on, and shows the
 * rate-app dialog and the migration alert.
 */
package net.rensatix.blecollar3.presentation.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.ble.IHandleCollarCommanderEvents;
import net.rensatix.blecollar3.presentation.base.RscFragment;
import net.rensatix.blecollar3.presentation.base.RscFragmentScreen;
import net.rensatix.blecollar3.presentation.migration.MigrationAlertScreen;
import net.rensatix.blecollar3.presentation.utility.DialogHelper;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics.SDTAnalyticsConstants.Events;

/**
 * Serves as the Remote tab's listener, turning its presses into CollarCommander calls with
 * analytics events, and as the collar's event handler once onResume registers it. The
 * collarCommander, preferences, navigator and mobileLogger it uses are inherited from
 * RscFragmentScreen.
 */
public class MainTabbedScreen extends RscFragmentScreen implements MainFragmentListener, IHandleCollarCommanderEvents {

    // Activity Requests; the device list code is the one SettingsFragment uses
    private static final int ACTIVITY_DEVICE_LIST = 1;
    /**
     * Results for this code and for ACTIVITY_DEVICE_LIST take the same branch in onActivityResult,
     * so a connection begun from either screen ends in the same battery read and analytics step.
     */
    private static final int ACTIVITY_CONNECTION = 2;
    /**
     * This request's result is the only one that can open the rate-app page, through the migration
     * alert's extra.
     */
    private static final int ACTIVITY_MIGRATION_ALERT = 4;

    /**
     * The three tab fragments are built once in onCreate and then hidden or shown rather than
     * replaced, so each keeps its view while another tab is in front.
     */
    private MainFragment mainFragment;
    private HelpFragment helpFragment;
    private SettingsFragment settingsFragment;
    /**
     * Points at the tab now shown; showTab hides this one before showing the next, so it has to
     * match the visible fragment.
     */
    private RscFragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabbed);
        mobileLogger.logDebugEvent(this, "onCreate");

        mainFragment = new MainFragment();
        mainFragment.listener = this;
        helpFragment = new HelpFragment();
        settingsFragment = new SettingsFragment();
        // commitNow attaches all three fragments before the next lines run, so onActiveFragment,
        // the connect path and the migration check find them in place; Help and Settings start
        // hidden behind Remote.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.tab_content, mainFragment)
                .add(R.id.tab_content, helpFragment)
                .hide(helpFragment)
                .add(R.id.tab_content, settingsFragment)
                .hide(settingsFragment)
                .commitNow();
        activeFragment = mainFragment;
        mainFragment.onActiveFragment();

        // Example: auto-connect is on, there is no link yet and a valid collar is chosen, so
        // onClickConnect opens the connection screen for the stored address, or the Bluetooth
        // dialog when Bluetooth is off. With no collar chosen, nothing opens here.
        if (preferences.getAutoConnectMode() && !collarCommander.isConnected() && collarCommander.isValidCollarSelected()) {
            onClickConnect();
        }
        // A collar connected before this screen opened shows its battery level.
        if (collarCommander.isConnected() && collarCommander.isAuthorized())
            collarCommander.beginReadingBattery();
        // Runs after the connect step, so when both are due the migration alert is launched
        // second.
        showMigrationAlertIfDue();
    }

    /**
     * isFinishing is false when the activity is only recreated, as on rotation, so the link
     * survives recreation and is dropped only when the screen really closes.
     */
    @Override
    protected void onDestroy() {
        // Leaving the app lets the collar go, so that no collar event reaches this screen once it is gone.
        if (isFinishing())
            collarCommander.forceDisconnection();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume because other screens may install their own handler
        // while they are in front; onActivityResult does the same, since Android delivers it
        // before onResume.
        collarCommander.setEventHandler(this);

        // Posted so that the Remote tab has its size when it places the buttons.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                renderConnectionState();
            }
        });
    }

    /**
     * Only the three request codes below are handled; any other code is ignored after the base
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mobileLogger.logDebugEvent(this, "onActivityResult");

        switch (requestCode) {
            case ACTIVITY_DEVICE_LIST:
            case ACTIVITY_CONNECTION:
                // Settings sees the result first, then this screen takes back the collar's events.
                // The battery read and the collar's analytics assignment follow only for RESULT_OK
                // with an authorized collar, so a cancelled or failed connection starts neither.
                settingsFragment.onActivityResult(requestCode, resultCode, data);
                collarCommander.setEventHandler(this);
                if (resultCode == RESULT_OK && collarCommander.isAuthorized()) {
                    collarCommander.beginReadingBattery();
                    SDTAnalytics.getInstance().assignCollarToAnalytics();
                }
                break;
            case ACTIVITY_MIGRATION_ALERT:
                // The rate-app page opens only when the alert returned RESULT_CONTINUE with data
                // whose Play Store extra is set; a missing extra counts as false.
                if (resultCode == MigrationAlertScreen.RESULT_CONTINUE && data != null
                        && data.getBooleanExtra(MigrationAlertScreen.EXTRA_RESULT_OPEN_PLAY_STORE, false)) {
                    navigator.launchRateApp(this);
                }
                break;
        }
    }

    /**
     * Exposes the shared commander, which the tests read to check the link and authorization.
     */
    public CollarCommander getCollarCommander() {
        return collarCommander;
    }

    //region Tabs
    public void onClick_Remote(View view) {
        // Each tab press is tracked before showTab, including a press on the tab already shown.
        SDTAnalytics.getInstance().trackEvents(Events.ID_SCREEN_MAINTAB_REMOTE_CLICKED, Events.NAME_SCREEN_MAINTAB_REMOTE_CLICKED, Events.CAT_MAINTAB);
        showTab(mainFragment);
        // The buttons follow the primary correction and hand that Settings may have changed.
        renderConnectionState();
    }

    public void onClick_Help(View view) {
        SDTAnalytics.getInstance().trackEvents(Events.ID_SCREEN_MAINTAB_HELP_CLICKED, Events.NAME_SCREEN_MAINTAB_HELP_CLICKED, Events.CAT_MAINTAB);
        showTab(helpFragment);
    }

    public void onClick_Settings(View view) {
        SDTAnalytics.getInstance().trackEvents(Events.ID_SCREEN_MAINTAB_SETTINGS_CLICKED, Events.NAME_SCREEN_MAINTAB_SETTINGS_CLICKED, Events.CAT_MAINTAB);
        showTab(settingsFragment);
    }

    /**
     * A press on the shown tab returns early, with no transaction and no active or inactive
     * callbacks. Otherwise the old tab is told it is inactive before the new one is told it is
     * active, and activeFragment is updated only after both calls so the first call reaches the
     * old tab.
     */
    private void showTab(RscFragment fragment) {
        mobileLogger.logUIEvent(this, "Tab Clicked: " + fragment.getClass().getSimpleName());
        if (fragment == activeFragment)
            return;

        getSupportFragmentManager().beginTransaction().hide(activeFragment).show(fragment).commitNow();
        activeFragment.onInactiveFragment();
        fragment.onActiveFragment();
        activeFragment = fragment;
    }
    //endregion

    /**
     * Shows the Remote tab's connected panel while the collar is connected and authorized, and
     * keeps its signal strength read.
     */
    private void renderConnectionState() {
        // forceReconnection is set first so that it matches the current link before the panel is
        // drawn.
        applyAutoConnectMode();
        if (collarCommander.isConnected() && collarCommander.isAuthorized()) {
            // The check keeps repeated renders, on each resume and each Remote tab press, from
            // calling beginReadRssi again once reading has started.
            if (!collarCommander.hasReadRssiStarted())
                collarCommander.beginReadRssi();
            mainFragment.processOnDeviceConnect();
        } else {
            mainFragment.processOnDeviceDisconnected();
        }
    }

    /**
     * With auto-connect on, a dropped link of the connected collar is retried.
     */
    void applyAutoConnectMode() {
        // Example: auto-connect is on but the collar is connected and not yet authorized, which
        // gives false, so only an authorized link is marked for reconnection.
        collarCommander.forceReconnection = preferences.getAutoConnectMode() && collarCommander.isConnected() && collarCommander.isAuthorized();
    }

    public void showRateAppDialog() {
        SDTAnalytics.getInstance().trackEvents(Events.ID_SCREEN_MAINTAB_RATE_APP_DIALOG_OPEN, Events.NAME_SCREEN_MAINTAB_RATE_APP_DIALOG_OPEN, Events.CAT_MAINTAB);
        // Offered once: the run count is not counted down below 0.
        preferences.setRateAppRunCount(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.rate_app);
        builder.setMessage(R.string.rate_app_message);
        // Accepting opens the rate-app page through navigator.launchRateApp; the later button only
        // cancels the dialog.
        builder.setPositiveButton(getString(R.string.rate_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                navigator.launchRateApp(MainTabbedScreen.this);
            }
        });
        builder.setNegativeButton(getString(R.string.rate_app_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        DialogHelper.getInstance().show(this, builder.create());
    }

    private void showMigrationAlertIfDue() {
        // Counts whole days since the stored show time, truncated: shown 10.5 days ago gives 10,
        // and a stored time later than now gives a negative count.
        long daysSinceShown = TimeUnit.MILLISECONDS.toDays(new Date().getTime() - preferences.getLastShownMigrationAlert());
        // Unless the force flag is set, the interval must be strictly exceeded. The time is saved
        // before launching so that the next onCreate counts from now.
        if (preferences.getForceShownMigrationAlert() || daysSinceShown > MigrationAlertScreen.INTERVAL_DAYS_SHOW_MIGRATION_ALERT) {
            preferences.setLastShownMigrationAlert(new Date());
            navigator.launchMigrationAlert(this, ACTIVITY_MIGRATION_ALERT);
        }
    }

    //region MainFragmentListener
    @Override
    public void onClickConnect() {
        mobileLogger.logUIEvent(this, "Connect Clicked");

        // Bluetooth is checked first, so with it off the dialog shows even when a collar is
        // chosen. A valid collar opens its connection screen by stored address; otherwise the
        // device list opens to pick one.
        if (!collarCommander.isBluetoothAvailable()) {
            mainFragment.showBluetoothNotEnabledDialog();
        } else if (collarCommander.isValidCollarSelected()) {
            navigator.launchBleConnectionScreen(this, ACTIVITY_CONNECTION, preferences.getSelectedDeviceAddr());
        } else {
            navigator.launchDeviceList(this, ACTIVITY_DEVICE_LIST);
        }
    }

    @Override
    public void onStartContinuousStatic() {
        HashMap<String, String> data = new HashMap<>();
        // The static event records the intensity held in preferences, as a decimal string, at the
        // moment the press starts.
        data.put(Events.PROP_COLLAR_COMMAND_STATIC_LEVEL, Integer.toString(preferences.getStimulationIntensity()));
        SDTAnalytics.getInstance().trackCollarEvents(Events.ID_COLLAR_COMMAND_STATIC, Events.NAME_COLLAR_COMMAND_STATIC, Events.CAT_COLLAR_COMMAND, data);
        collarCommander.startContinuousStatic();
    }

    @Override
    public void onStopContinuousStatic() {
        // The stop calls for static, vibration and tone send the command without an analytics
        // event.
        collarCommander.stopContinuousStatic();
    }

    @Override
    public void onChangeLevel(Boolean increment, Integer currentStaticButtonValue) {
        HashMap<String, String> data = new HashMap<>();
        // Only tracks the change; no collar command is sent here. Example: increment true at
        // button value 3 records "increment" and "3".
        data.put(Events.PROP_COLLAR_CHANGE_LEVEL_TYPE, increment ? "increment" : "decrement");
        data.put(Events.PROP_COLLAR_COMMAND_STATIC_CURRENT_LEVEL, Integer.toString(currentStaticButtonValue));
        SDTAnalytics.getInstance().trackCollarEvents(Events.ID_COLLAR_COMMAND_STATIC_CHANGE_LEVEL, Events.NAME_COLLAR_COMMAND_STATIC_CHANGE_LEVEL, Events.CAT_COLLAR_COMMAND, data);
    }

    @Override
    public void onStartContinuousVibration() {
        SDTAnalytics.getInstance().trackCollarEvents(Events.ID_COLLAR_COMMAND_VIBRATION, Events.NAME_COLLAR_COMMAND_VIBRATION, Events.CAT_COLLAR_COMMAND);
        collarCommander.startContinuousVibration();
    }

    @Override
    public void onStopContinuousVibration() {
        collarCommander.stopContinuousVibration();
    }

    @Override
    public void onStartContinuousTone() {
        SDTAnalytics.getInstance().trackCollarEvents(Events.ID_COLLAR_COMMAND_TONE, Events.NAME_COLLAR_COMMAND_TONE, Events.CAT_COLLAR_COMMAND);
        collarCommander.startContinuousTone();
    }

    @Override
    public void onStopContinuousTone() {
        collarCommander.stopContinuousTone();
    }
    //endregion

    //region IHandleCollarCommanderEvents
    @Override
    public void onBatteryRead(int batteryLevel) {
        // The level is saved before the Remote tab is updated, so the latest reading stays in
        // preferences.
        preferences.setLastBatteryLevelRead(batteryLevel);
        mainFragment.processOnBatteryRead(batteryLevel);
    }

    @Override
    public void onSafetyCutoff() {
        mainFragment.processOnSafetyCutoff();
    }

    @Override
    public void onDeviceDisconnected() {
        mobileLogger.logDebugEvent(this, "onDeviceDisconnected");
        mainFragment.processOnDeviceDisconnected();
    }

    @Override
    public void onReadRssi(final int rssi, int status) {
        // The reading is stored on the calling thread, while rendering is posted to the UI thread
        // and skipped when the Settings fragment has no view; the status is not used.
        preferences.setLastRssiLevelRead(rssi);
        runOnUiThread(new Runnable() {
            public void run() {
                if (settingsFragment.getView() != null)
                    settingsFragment.renderSignalStrength(rssi);
            }
        });
    }

    @Override
    public void onRequireReconnect() {
        SDTAnalytics.getInstance().trackCollarEvents(Events.ID_COLLAR_CONNECTION_REQUIRE_RECONNECTION, Events.NAME_COLLAR_CONNECTION_REQUIRE_RECONNECTION, Events.CAT_COLLAR_CONNECTION);
        runOnUiThread(new Runnable() {
            public void run() {
                // Uses ACTIVITY_CONNECTION so that the outcome goes through the same result branch
                // as a Connect press.
                navigator.launchBleConnectionScreen(MainTabbedScreen.this, ACTIVITY_CONNECTION, preferences.getSelectedDeviceAddr());
            }
        });
    }

    @Override
    public void onAuthorizationSucceeded(String authCode) {
        // This and the authorization, connection and PIN events below are only logged as debug
        // events; the screen changes nothing for them.
        mobileLogger.logDebugEvent(this, "onAuthorizationSucceeded");
    }

    @Override
    public void onAuthorizationFailed() {
        mobileLogger.logDebugEvent(this, "onAuthorizationFailed");
    }

    @Override
    public void onConnectionSucceeded() {
        mobileLogger.logDebugEvent(this, "onConnectionSucceeded");
    }

    @Override
    public void onConnectionAttemptFailed() {
        mobileLogger.logDebugEvent(this, "onConnectionAttemptFailed");
    }

    @Override
    public void onConnectionAttemptTimedOut() {
        mobileLogger.logDebugEvent(this, "onConnectionAttemptTimedOut");
    }

    @Override
    public void onPinWriteSucceeded() {
        mobileLogger.logDebugEvent(this, "onPinWriteSucceeded");
    }

    @Override
    public void onPinWriteFailed() {
        mobileLogger.logDebugEvent(this, "onPinWriteFailed");
    }

    @Override
    public void onAuthorizationLockedOut() {
        mobileLogger.logDebugEvent(this, "onAuthorizationLockedOut");
    }

    @Override
    public void onNoPinDetected() {
        mobileLogger.logDebugEvent(this, "onNoPinDetected");
    }

    @Override
    public void onPinDetected() {
        mobileLogger.logDebugEvent(this, "onPinDetected");
    }
    //endregion
}
