/*
 * Runs the connection and PIN handshake with a Bluetooth collar before handing control back to the
 * caller. Each resume drops any old link and checks location permission. It then connects,
 * authorizes, or finishes at once, depending on what the collar commander reports. Commander
 * callbacks are posted to the UI thread with runOnUiThread and handled by the processOn methods.
 * Those methods switch among three panels (connecting, set a new PIN, enter an existing PIN) and
 * count failed connection attempts against a limit. The collar id, the chosen PIN and the attempt
 * count are fields shared across these steps, and a successful authorization stores them in
 * preferences and closes the screen with RESULT_OK.
 */
package net.rensatix.blecollar3.presentation.connection;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Locale;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.ble.IHandleCollarCommanderEvents;
import net.rensatix.blecollar3.domain.collar.CollarFormatter;
import net.rensatix.blecollar3.presentation.base.RscScreen;
import net.rensatix.blecollar3.presentation.utility.DialogHelper;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

/**
 * Receives every collar commander event through IHandleCollarCommanderEvents, passing itself as
 * the handler in connectToCollar.
 */
public class BleConnectionScreen extends RscScreen implements IHandleCollarCommanderEvents {

    // To be injected by the Dependency Factory
    private CollarCommander collarCommander;

    // Intent Keys
    public static final String SCREEN_PATH = "SCREEN_PATH";
    /**
     * Extra read in onCreate; its value is used as the address passed to getCollarFromAddress, as
     * the key for the stored PIN and as the saved selected device address.
     */
    public static final String COLLAR_ID = "COLLAR_ID";

    // Extra's
    private String collarId;
    /**
     * Last PIN sent to the collar, written by the click handlers or loaded from preferences;
     * processOnPinWriteSucceeded and processOnAuthorizationSucceeded reuse it, so it must be set
     * before those callbacks arrive.
     */
    private String pin;

    // Collar object
    private BluetoothDevice collar;

    // UI
    private LinearLayout llConnecting,
                         llSetPin,
                         llAuthorize;

    /**
     * Shows "connecting to" plus the formatted collar id while in connecting mode.
     */
    private TextView tvConnectingMessage;

    /**
     * The first four wheels build a new PIN to write to the collar; the npPinDigit wheels build
     * the PIN typed to authorize against a collar that already has one.
     */
    private NumberPicker npOne,
                         npTwo,
                         npThree,
                         npFour,
                         npPinDigitOne,
                         npPinDigitTwo,
                         npPinDigitThree,
                         npPinDigitFour;

    /**
     * Kept so showCouldNotConnectDialog can skip building a second dialog while one is still
     * showing; both dialog buttons set it back to null.
     */
    private AlertDialog notConnectDialog = null;

    /**
     * Made visible at the start of every connection attempt and hidden only when the attempt limit
     * is reached.
     */
    private ProgressBar progressBar;

    // Activity Requests
    public static final int ACTIVITY_DEVICE_LIST = 1;

    // Constants
    public static final boolean WRAP_NUMBER_WHEEL = true;

    /**
     * setScreenMode compares its argument against these three values; any other value leaves all
     * panels unchanged.
     */
    private static final int SCREEN_MODE_CONNECTING = 1;
    private static final int SCREEN_MODE_PIN_WRITE = 3;
    private static final int SCREEN_MODE_PIN_AUTH = 4;

    // Maximum tries to connect
    private static final int LIMIT_ATTEMPTS_CONNECT = 4;

    // Number of connection attempts so far
    private int attemptsConnection;

    /**
     * Must run before onResume, because resumeConnection calls collarCommander straight away;
     * onCreate does this as its last step.
     */
    public void injectCollarCommander(final CollarCommander collarCommander) {
        this.collarCommander = collarCommander;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they would find no
        // views.
        setContentView(R.layout.activity_ble_connection);

        mobileLogger.logDebugEvent(this.getScreenClass(), "onCreate");

        // Get passed in extra's from intent
        Bundle extras = getIntent().getExtras();
        // Without extras collarId stays null and is passed on unchanged to the address lookup and
        // the PIN lookup.
        if (extras != null) {
            this.collarId = extras.getString(COLLAR_ID);
        }

        tvConnectingMessage = findViewById(R.id.connecting_message);
        llConnecting = findViewById(R.id.connecting_layout);
        llSetPin = findViewById(R.id.layout_set_pin);
        llAuthorize = findViewById(R.id.layout_authorize);
        progressBar = findViewById(R.id.pb_general);

        npOne = findViewById(R.id.digit_one);
        npTwo = findViewById(R.id.digit_two);
        npThree = findViewById(R.id.digit_three);
        npFour = findViewById(R.id.digit_four);

        npPinDigitOne = findViewById(R.id.enter_pin_digit_one);
        npPinDigitTwo = findViewById(R.id.enter_pin_digit_two);
        npPinDigitThree = findViewById(R.id.enter_pin_digit_three);
        npPinDigitFour = findViewById(R.id.enter_pin_digit_four);

        // Runs after all eight pickers are found, since it configures each of them.
        setupNumberPickerValues();

        // Counted per activity instance; onResume and the dialog's retry do not reset it.
        this.attemptsConnection = 0;

        // Setup the collar commander
        this.injectCollarCommander(DependencyFactory.makeCollarCommander());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs when returning from the location permission screen, so the permission check
        // repeats until it passes.
        this.resumeConnection();

        // Analytics: Screen Collar -> Connection
        SDTAnalytics.getInstance().trackScreen("connect_collar");
    }

    /**
     * Resume screen (connection attempt)
     */
    private void resumeConnection() {

        // Shown before the checks so the user sees progress while the old link is dropped and a
        // new one is made.
        progressBar.setVisibility(View.VISIBLE);
        //Disconnect the previously connected Device if any
        collarCommander.forceDisconnection();

        // Ensure location permission is granted before we continue
        if (!this.checkLocationPermission()) {
            // Returns without connecting; the next onResume starts the whole sequence again.
            this.navigator.launchLocationPermission(this, 0);
            return;
        }

        // Make first and foremost that we're actually connected
        if (!this.collarCommander.isConnected()) {
            // Not connected: show the connecting panel and start a connection, whose result
            // arrives through the callbacks below.
            this.connectToCollar();
        }
        // also check to make sure we're authorized to talk to the collar
        else if (!this.collarCommander.isAuthorized()) {
            this.mobileLogger.logInfoEvent(this.getScreenClass(), "Already Connected, Authorizing...");
            // Connected but not authorized: retry with the PIN stored for this collar id.
            this.authorizePin();
        } else {
            this.mobileLogger.logInfoEvent(this.getScreenClass(), "Already Authorized, Returning...");
            // Already connected and authorized, so the screen finishes at once with RESULT_OK.
            this.closeScreen(true);
        }
    }

    /**
     * Random initial value
     */
    private void setupNumberPickerValues() {
        // The new PIN wheels start on random digits, for example 5, 2, 8, 0, so the default PIN
        // offered differs each time; the entry wheels below start at zero instead.
        final SecureRandom rand = new SecureRandom();

        setupNumberPicker(npOne, rand.nextInt(10));
        setupNumberPicker(npTwo, rand.nextInt(10));
        setupNumberPicker(npThree, rand.nextInt(10));
        setupNumberPicker(npFour, rand.nextInt(10));

        setupNumberPicker(npPinDigitOne, 0);
        setupNumberPicker(npPinDigitTwo, 0);
        setupNumberPicker(npPinDigitThree, 0);
        setupNumberPicker(npPinDigitFour, 0);
    }

    /**
     * Each wheel holds one decimal digit from 0 to 9. value must fall in that range, because
     * setValue is called after the bounds are set.
     */
    private void setupNumberPicker(NumberPicker picker, int value) {
        picker.setMinValue(0);
        picker.setMaxValue(9);
        // With wrapping on, scrolling past 9 returns to 0 and past 0 returns to 9.
        picker.setWrapSelectorWheel(WRAP_NUMBER_WHEEL);
        picker.setValue(value);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    /* General Functions                                                             */
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key disconnects the collar and finishes with RESULT_CANCELED instead
        // of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.mobileLogger.logUIEvent(this, "HW Back Key Pressed");

            this.collarCommander.disconnect();
            this.closeScreen(false);

            // Returning true consumes the event so the superclass does not also finish the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // VIEW: Use, put pin to write to collar memory
    public void onClick_Use(View view) {
        // Reads the new PIN wheels and asks the commander to write that PIN to the collar.
        this.mobileLogger.logUIEvent(this, "Use Key Clicked");

        // Get the pin
        this.pin = String.format(
                Locale.US,
                "%d%d%d%d",
                this.npOne.getValue(),
                this.npTwo.getValue(),
                this.npThree.getValue(),
                this.npFour.getValue()
        );

        // The outcome arrives as onPinWriteSucceeded or onPinWriteFailed; the PIN is kept in the
        // field so a successful write can authorize with it. With wheels at 3, 0, 7, 1 the PIN is
        // "3071", and Locale.US keeps the digits ASCII.
        this.collarCommander.setPin(this.pin);
    }

    public void onClick_Authorize(View view) {
        this.mobileLogger.logUIEvent(this, "Authorize Key Clicked");

        this.pin = String.format(Locale.US, "%d%d%d%d",
                this.npPinDigitOne.getValue(),
                this.npPinDigitTwo.getValue(),
                this.npPinDigitThree.getValue(),
                this.npPinDigitFour.getValue()
        );

        // The outcome arrives as onAuthorizationSucceeded, onAuthorizationFailed or
        // onAuthorizationLockedOut; on success this same PIN is what gets saved.
        this.collarCommander.authorizePin(this.pin);
    }

    public void setScreenMode(int mode) {
        this.mobileLogger.logDebugEvent(this, "setScreenMode: " + mode);

        // Each mode shows exactly one of the three panels and hides the other two.
        if (mode == SCREEN_MODE_CONNECTING) {
            this.llConnecting.setVisibility(View.VISIBLE);
            this.llSetPin.setVisibility(View.GONE);
            this.llAuthorize.setVisibility(View.GONE);

            String connectingToString;
            String name;

            // The label prefers the selected serial number from preferences and falls back to the
            // collar id from the intent.
            if (preferences.getSelectedSerialNumber() != null) {
                name = preferences.getSelectedSerialNumber();
            } else {
                name = collarId;
            }

            connectingToString = String.format(Locale.getDefault(), "%s %s", this.getString(R.string.connectingTo), CollarFormatter.collarId(name));
            this.tvConnectingMessage.setText(connectingToString);
        }

        if (mode == SCREEN_MODE_PIN_WRITE) {
            // Analytics: Screen Collar -> Set PIN
            SDTAnalytics.getInstance().trackScreen("collar_set_pin");

            this.llConnecting.setVisibility(View.GONE);
            this.llSetPin.setVisibility(View.VISIBLE);
            this.llAuthorize.setVisibility(View.GONE);
        }

        if (mode == SCREEN_MODE_PIN_AUTH) {
            // Analytics: Screen Collar -> Authorize PIN
            SDTAnalytics.getInstance().trackScreen("collar_authorization_pin");

            this.llConnecting.setVisibility(View.GONE);
            this.llSetPin.setVisibility(View.GONE);
            this.llAuthorize.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when connection attempts run out or a PIN write fails; the user can cancel or retry.
     */
    private void showCouldNotConnectDialog() {
        // check if dialog already exists
        if (null != notConnectDialog && notConnectDialog.isShowing())
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        alertDialogBuilder.setTitle(R.string.couldNotConnect);
        alertDialogBuilder.setMessage(R.string.failedConnection);
        alertDialogBuilder.setNegativeButton(this.getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Analytics: Screen Collar -> Cancel
                SDTAnalytics.getInstance().trackEvents("connect_collar_cancel", "Connect Collar -> Cancel", "connect_collar");

                // Cancel dismisses the dialog and finishes with RESULT_CANCELED.
                DialogHelper.getInstance().cancel(BleConnectionScreen.this, dialog);
                closeScreen(false);
                notConnectDialog = null;
            }
        }).setPositiveButton(R.string.retryScan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Analytics: Screen Collar -> Retry
                SDTAnalytics.getInstance().trackEvents("connect_collar_retry", "Connect Collar -> Retry", "connect_collar");

                // Retry starts a fresh attempt without resetting attemptsConnection, so the next
                // failure or timeout reopens this dialog right away instead of retrying again.
                resumeConnection();
                notConnectDialog = null;
            }
        });
        // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons can.
        alertDialogBuilder.setCancelable(false);

        notConnectDialog = alertDialogBuilder.create();
        DialogHelper.getInstance().show(this, notConnectDialog);
    }

    /**
     * Close screen
     *
     * @param isSuccess status close screen (Error or Success)
     */
    private void closeScreen(boolean isSuccess) {
        this.mobileLogger.logDebugEvent(this, "closeScreen");

        // Called on both success and failure, so the first-time flag is set whichever way the
        // screen closes.
        this.preferences.assignFirstTimeInstallCollar();

        // Passes RESULT_OK or RESULT_CANCELED so the caller can tell whether the collar ended up
        // connected and authorized.
        this.navigator.finishBleConnectionScreen(this, isSuccess ? RESULT_OK : RESULT_CANCELED);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    /* Collar Logic                                                                  */
    ///////////////////////////////////////////////////////////////////////////////////

    private void connectToCollar() {
        // Sets the connecting mode first so the label and panel are updated before the lookup.
        this.mobileLogger.logDebugEvent(this, "connectToCollar");

        this.setScreenMode(SCREEN_MODE_CONNECTING);
        // collar is assigned only here, and processOnAuthorizationSucceeded needs it to save the
        // device name.
        this.collar = this.collarCommander.getCollarFromAddress(this, this.collarId);

        if (null == this.collar) {
            // When no device matches collarId, the device list is opened with ACTIVITY_DEVICE_LIST
            // as the request code and this screen finishes.
            this.navigator.launchDeviceList(this, ACTIVITY_DEVICE_LIST);
            this.finish();
        } else {
            // The activity is passed both as context and as the event handler, so all results come
            // back through the callbacks below.
            this.collarCommander.connect(this, this, this.collar);
        }

    }

    private void authorizePin() {
        this.mobileLogger.logDebugEvent(this, "authorizePin");

        // Get the pin for the collar
        this.pin = this.preferences.getPinForCollar(this.collarId);

        this.collarCommander.authorizePin(this.pin);
    }


    ///////////////////////////////////////////////////////////////////////////////////
    /* Collar Commander Handler                                                      */
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionSucceeded() {
        // Analytics: Screen Collar -> Connection
        SDTAnalytics.getInstance().trackCollarEvents("screen_collar_connection_connect", "Collar -> Connection -> Connect", "connection");

        // Each callback records analytics where it does so, then runs its processOn method on the
        // UI thread, because those methods touch views, show toasts and dialogs, or finish the
        // screen.
        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnConnectionSucceeded();
            }
        });
    }

    @Override
    public void onConnectionAttemptFailed() {
        // Analytics: Screen Collar -> Collar Connection Attempt Failed
        SDTAnalytics.getInstance().trackCollarEvents("collar_connection_attempt_failed", "Collar -> Connection -> Attempt Failed", "collar-events");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnConnectionAttemptFailed();
            }
        });
    }

    @Override
    public void onConnectionAttemptTimedOut() {
        // Analytics: Screen Collar -> Connection Attempt Timeout
        SDTAnalytics.getInstance().trackCollarEvents("collar_connection_attempt_timeout", "Collar -> Connection -> Attempt Timeout", "collar-events");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnConnectionTimedOut();
            }
        });
    }

    @Override
    public void onRequireReconnect() {
        // not currently in use
    }

    @Override
    public void onNoPinDetected() {
        // Analytics: Screen Collar -> Collar No Pin Detected
        SDTAnalytics.getInstance().trackCollarEvents("collar_connection_no_pin_detected", "Collar -> Connection -> No PIN Detected", "collar-events");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnNoPinDetected();
            }
        });
    }

    @Override
    public void onPinDetected() {
        // Analytics: Screen Collar -> Collar Pin Detected
        SDTAnalytics.getInstance().trackCollarEvents("collar_connection_pin_detected", "Collar -> Connection -> PIN Detected", "collar-events");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnPinDetected();
            }
        });
    }

    @Override
    public void onAuthorizationSucceeded(final String serialNumber) {
        // Analytics: Screen Collar -> Authorization Succeeded
        SDTAnalytics.getInstance().trackCollarEvents("collar_connection_auth_succeed", "Collar -> Connection -> Authorization Succeeded", "connection");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnAuthorizationSucceeded(serialNumber);
            }
        });
    }

    @Override
    public void onAuthorizationFailed() {
        // Analytics: Screen Collar -> Authorization Failed
        SDTAnalytics.getInstance().trackCollarEvents("collar_connection_auth_failed", "Collar -> Connection -> Authorization Failed", "connection");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnAuthorizationFailed();
            }
        });
    }

    @Override
    public void onAuthorizationLockedOut() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnAuthorizationLockedOut();
            }
        });
    }

    @Override
    public void onPinWriteSucceeded() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnPinWriteSucceeded();
            }
        });
    }

    @Override
    public void onPinWriteFailed() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnPinWriteFailed();
            }
        });
    }

    @Override
    public void onBatteryRead(final int batteryReading) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnBatteryRead(batteryReading);
            }
        });
    }

    @Override
    public void onSafetyCutoff() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnSafetyCutoff();
            }
        });
    }

    @Override
    public void onReadRssi(int rssi, int status) {
        // Not used in this context
    }

    @Override
    public void onDeviceDisconnected() {

        // Analytics: Screen Collar -> Connection
        SDTAnalytics.getInstance().trackCollarEvents("screen_collar_connection_disconnect", "Collar -> Connection -> Disconnect", "connection");

        this.runOnUiThread(new Runnable() {
            public void run() {
                processOnDeviceDisconnected();
            }
        });
    }

    // PROCESS | On Connection Succeeded
    public void processOnConnectionSucceeded() {
        // Only logs; the panel changes when onPinDetected or onNoPinDetected arrives, not here.
        this.mobileLogger.logDebugEvent(this, "processOnConnectionSucceeded");
    }

    // PROCESS | On Connection Attempt Failed
    public void processOnConnectionAttemptFailed() {
        this.mobileLogger.logDebugEvent(this, "processOnConnectionAttemptFailed");

        // Counts this failure. With a limit of 4, counts 1 to 3 retry through resumeConnection,
        // and the fourth hides the progress bar and shows the dialog.
        this.attemptsConnection++;

        if (this.attemptsConnection < LIMIT_ATTEMPTS_CONNECT) {
            this.resumeConnection();
        } else {
            // This method already runs on the UI thread, so runOnUiThread executes this block at
            // once.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    // progress bar
                    progressBar.setVisibility(View.INVISIBLE);
                    showCouldNotConnectDialog();
                }
            });
        }
    }

    /**
     * A timeout that arrives after the collar has connected is ignored, so it neither uses up an
     * attempt nor restarts the connection.
     */
    public void processOnConnectionTimedOut() {
        // Only try again to connect the collar if it's not already connected
        if (this.collarCommander.isConnected())
            return;

        this.mobileLogger.logDebugEvent(this, "processOnConnectionTimedOut");
        // Shares the counter and limit with processOnConnectionAttemptFailed, so failures and
        // timeouts add to one total.
        this.attemptsConnection++;

        if (this.attemptsConnection < LIMIT_ATTEMPTS_CONNECT) {
            this.resumeConnection();
        } else {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    // progress bar
                    progressBar.setVisibility(View.INVISIBLE);
                    showCouldNotConnectDialog();
                }
            });
        }
    }

    // PROCESS | On No Pin Detected
    public void processOnNoPinDetected() {
        this.mobileLogger.logDebugEvent(this, "processOnNoPinDetected");

        this.runOnUiThread(new Runnable() {
            public void run() {
                // The collar reports no PIN, so the user picks one on the randomized wheels and
                // writes it with onClick_Use.
                setScreenMode(SCREEN_MODE_PIN_WRITE);
            }
        });
    }

    // PROCESS | On Pin Detected
    public void processOnPinDetected() {
        this.mobileLogger.logDebugEvent(this, "processOnPinDetected");

        this.runOnUiThread(new Runnable() {
            public void run() {
                // check if pin is in our preferences
                if (preferences.isPinSetForCollar(collarId)) {
                    // Analytics: Screen Collar -> Pin Saved
                    SDTAnalytics.getInstance().trackCollarEvents("collar_actions_send_pin_saved", "Collar -> Actions -> Send Pin Saved into Device", "collar-events");

                    authorizePin();
                } else {
                    setScreenMode(SCREEN_MODE_PIN_AUTH);
                }
            }
        });
    }

    // PROCESS | On Authorization Succeeded
    public void processOnAuthorizationSucceeded(String serialNumber) {
        // If collar was never set by connectToCollar in this instance, nothing is saved and the
        // screen stays open.
        if (this.collar == null) {
            this.mobileLogger.logWarningEvent(this, "the collar variable is null");
            return;
        }

        // Stores everything needed to find and authorize this collar later: address, device name,
        // serial number and the PIN that just worked.
        this.mobileLogger.logDebugEvent(this, "processOnAuthorizationSucceeded");

        // Save the collar prefs
        this.preferences.setSelectedDeviceAddr(this.collarId);
        this.preferences.setSelectedDeviceName(this.collar.getName());
        this.preferences.setSerialNumber(serialNumber);
        // Saving the PIN under collarId is what lets processOnPinDetected and resumeConnection
        // skip the entry panel next time.
        this.preferences.setPinForCollar(this.collarId, this.pin);

        this.runOnUiThread(new Runnable() {
            public void run() {
                // Battery reading starts before the screen closes, so it is already running when
                // the next screen takes over.
                collarCommander.beginReadingBattery();
                closeScreen(true);
            }
        });
    }

    // PROCESS | On Authorization Failed
    public void processOnAuthorizationFailed() {
        this.mobileLogger.logDebugEvent(this, "processOnAuthorizationFailed");

        Toast.makeText(this, "PIN Authorization Failed.", Toast.LENGTH_LONG).show();
        // Returns to the entry panel so the user can type a different PIN; the wheels keep the
        // last values tried.
        this.setScreenMode(SCREEN_MODE_PIN_AUTH);
    }

    // PROCESS | On Authorization Locked Out
    public void processOnAuthorizationLockedOut() {
        this.mobileLogger.logDebugEvent(this, "processOnAuthorizationLockedOut");

        // Shows a message only; the panel and the link are left as they are.
        Toast.makeText(this, "PIN Authorization Failed.  Locked.", Toast.LENGTH_LONG).show();
    }

    // PROCESS | On Pin Write Succeeded
    public void processOnPinWriteSucceeded() {
        this.mobileLogger.logDebugEvent(this, "processOnPinWriteSucceeded");

        // Right after a successful write, the same PIN in the field is used to authorize, so the
        // user does not have to enter it again.
        this.collarCommander.authorizePin(this.pin);
    }

    // PROCESS | On Pin Write Failed
    public void processOnPinWriteFailed() {
        this.mobileLogger.logDebugEvent(this, "processOnPinWriteFailed");

        // A write failure is handled like exhausted connection attempts: a toast, then the
        // cancel-or-retry dialog.
        Toast.makeText(this, "PIN Write Failed", Toast.LENGTH_LONG).show();

        // todo: handle this more gracefully
        this.runOnUiThread(new Runnable() {
            public void run() {
                showCouldNotConnectDialog();
            }
        });
    }

    // PROCESS | On Battery Read
    public void processOnBatteryRead(final int batteryReading) {
        // The reading is only logged here; this screen does not display it.
        this.mobileLogger.logDebugEvent(this, String.format(Locale.getDefault(), "processOnBatteryRead: %s", batteryReading));
    }

    // PROCESS | On Safety Cutoff
    public void processOnSafetyCutoff() {
        this.mobileLogger.logDebugEvent(this, "processOnSafetyCutoff");
    }

    public void processOnDeviceDisconnected() {
        this.mobileLogger.logDebugEvent(this, "processOnDeviceDisconnected");
        // A disconnect at any stage finishes the screen with RESULT_CANCELED, even in the middle
        // of PIN entry.
        this.closeScreen(false);
    }
}
