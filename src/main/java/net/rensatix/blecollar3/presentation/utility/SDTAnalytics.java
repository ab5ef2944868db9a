/*
 * Builds analytics calls for the collar app. A lazily created single instance wraps an analytics
 * manager and adds a snapshot of the selected collar's state to each general or collar event.
 * Event and screen strings sit as constants in the nested Events class, and its PROP_ keys name
 * the entries of every parameter map built here. The general and collar event paths both start
 * from generateDefaultCollarParams, merge the caller's parameters on top, and forward to the
 * manager under different event types. Tutorial events and screen tracking go straight to the
 * manager without those defaults.
 */
package net.rensatix.blecollar3.presentation.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.rensatix.analyticsManager.PSAnalyticsManager;
import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.application.ThisApplication;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.collar.CollarFormatter;
import net.rensatix.blecollar3.domain.preferences.Preferences;

/**
 * Facade over the analytics manager; obtain it through getInstance, since the constructor is
 * private.
 */
public class SDTAnalytics {

    /**
     * Holder for string constants; its only member is the nested Events class.
     */
    public static class SDTAnalyticsConstants {
        /**
         * Every constant here is a public static final string. Inside this class only the PROP_
         * keys, PATTERN_USER_ID and EVENT_TYPE_COLLAR_ACTIVITY are read; the rest are not
         * referenced in this class. Changing a value changes the exact string handed to the
         * analytics manager wherever it is passed.
         */
        public static class Events {
            // Categories
            public static final String CAT_MAINTAB = "mainscreen";
            public static final String CAT_COLLAR_COMMAND = "collar-command";
            public static final String CAT_COLLAR_EVENTS = "collar-events";
            public static final String CAT_ONBOARDING = "onboarding";
            public static final String CAT_SETTINGS = "settings";
            public static final String CAT_COLLAR_CONNECTION = "connection";

            // Category : onboarding
            public static final String ID_OB_WELCOME_SCREEN_CONNECT_CLICKED = "ob_welcome_screen_connect_clciked";
            public static final String ID_SELECT_COLLAR_NO_BLUETOOTH_ENABLED = "select_collar_no_bluetooth_enabled";
            public static final String ID_SELECT_COLLAR_NO_DEVICE_FOUND = "select_collar_no_device_found";
            public static final String ID_CONNECT_COLLAR_RETRY = "connect_collar_retry";
            public static final String ID_CONNECT_COLLAR_CANCEL = "connect_collar_cancel";
            public static final String ID_OB_WELCOME_SCREEN_BYPASS_CLICKED = "ob_welcome_screen_bypass_clicked";

            // Category : Collar Connection
            public static final String ID_COLLAR_CONNECTION_CONNECTED = "screen_collar_connection_connect";
            public static final String ID_COLLAR_CONNECTION_ATTEMPT_TIMEOUT = "collar_connection_attempt_timeout";
            public static final String ID_COLLAR_CONNECTION_ATTEMPT_FAILED = "collar_connection_attempt_failed";
            public static final String ID_COLLAR_CONNECTION_AUTH_FAILED = "collar_connection_auth_failed";
            public static final String ID_COLLAR_CONNECTION_AUTH_SUCCEED = "collar_connection_auth_succeed";
            public static final String ID_COLLAR_CONNECTION_DISCONNECTED = "screen_collar_connection_disconnect";
            public static final String ID_COLLAR_CONNECTION_PIN_DETECTED = "collar_connection_pin_detected";
            public static final String ID_COLLAR_CONNECTION_NO_PIN_DETECTED = "collar_connection_no_pin_detected";
            public static final String ID_COLLAR_CONNECTION_REQUIRE_RECONNECTION = "collar_connection_required_reconnection";

            // Category : mainScreen Event
            public static final String ID_SCREEN_MAINTAB_REMOTE_CLICKED = "screen_main_tab_remote_clicked";
            public static final String ID_SCREEN_MAINTAB_HELP_CLICKED = "screen_main_tab_help_clicked";
            public static final String ID_SCREEN_MAINTAB_SETTINGS_CLICKED = "screen_main_tab_settings_clicked";
            public static final String ID_SCREEN_MAINTAB_RATE_APP_DIALOG_OPEN = "screen_main_tab_rate_app_dialog_open";

            // Category: collar-command
            public static final String ID_COLLAR_COMMAND_STATIC = "collar-command-static";
            public static final String ID_COLLAR_COMMAND_TONE = "collar-command-tone";
            public static final String ID_COLLAR_COMMAND_VIBRATION = "collar-command-vibration";
            public static final String ID_COLLAR_COMMAND_STATIC_CHANGE_LEVEL = "collar-command-static-change-level";

            // Category: settings
            public static final String ID_SETTINGS_AUTOCONNECT_INFO = "settings_autoconnect_info";
            public static final String ID_SETTINGS_AUTOCONNECT_STATE = "settings_autoconnect_state";
            public static final String ID_SETTINGS_ORIENTATION_LEFT = "settings_orientation_left";
            public static final String ID_SETTINGS_ORIENTATION_RIGHT = "settings_orientation_right";
            public static final String ID_SETTINGS_SELECT_COLLAR = "settings_select_collar";
            public static final String ID_SETTINGS_PRIMARY_CORRECTION_STATIC = "settings_primary_correction_static";
            public static final String ID_SETTINGS_PRIMARY_CORRECTION_TONE = "settings_primary_correction_tone";
            public static final String ID_SETTINGS_PRIMARY_CORRECTION_VIBRATION = "settings_primary_correction_vibration";
            public static final String ID_SETTINGS_RATE_APP_CLICKED = "settings_rate_app_clicked";

            // Category: collar-events
            public static final String ID_COLLAR_ACTIONS_SEND_PIN_SAVED = "collar_actions_send_pin_saved";
            public static final String ID_TUTORIAL_VIBRATION = "tutorial_vibration";
            public static final String ID_TUTORIAL_TONE = "tutorial_tone";
            public static final String ID_TUTORIAL_STATIC = "tutorial_static";

            // Names - collar connection
            public static final String NAME_COLLAR_CONNECTION_CONNECTED = "Collar -> Connection -> Connect";
            public static final String NAME_COLLAR_CONNECTION_AUTH_SUCCEED = "Collar -> Connection -> Authorization Succeeded";
            public static final String NAME_COLLAR_CONNECTION_AUTH_FAILED = "Collar -> Connection -> Authorization Failed";
            public static final String NAME_COLLAR_CONNECTION_ATTEMPT_TIMEOUT = "Collar -> Connection -> Attempt Timeout";
            public static final String NAME_COLLAR_CONNECTION_ATTEMPT_FAILED = "Collar -> Connection -> Attempt Failed";
            public static final String NAME_COLLAR_CONNECTION_DISCONNECTED = "Collar -> Connection -> Disconnect";
            public static final String NAME_COLLAR_CONNECTION_PIN_DETECTED = "Collar -> Connection -> PIN Detected";
            public static final String NAME_COLLAR_CONNECTION_NO_PIN_DETECTED = "Collar -> Connection -> No PIN Detected";
            public static final String NAME_COLLAR_CONNECTION_REQUIRE_RECONNECTION = "Collar -> Connection -> Require Reconnection";

            // Names - onboarding
            public static final String NAME_OB_WELCOME_SCREEN_CONNECT_CLICKED = "Onboarding -> Connect -> Clicked";
            public static final String NAME_SELECT_COLLAR_NO_BLUETOOTH_ENABLED = "Select Collar -> No Bluetooth Enabled";
            public static final String NAME_SELECT_COLLAR_NO_DEVICE_FOUND = "Select Collar -> No Device Found";
            public static final String NAME_CONNECT_COLLAR_RETRY = "Connect Collar -> Retry";
            public static final String NAME_CONNECT_COLLAR_CANCEL = "Connect Collar -> Cancel";
            public static final String NAME_OB_WELCOME_SCREEN_BYPASS_CLICKED = "Onboarding -> ByPass -> Clicked";

            // names - mainScreen Event
            public static final String NAME_SCREEN_MAINTAB_REMOTE_CLICKED = "Screen -> Main Tab -> Remote -> Clicked";
            public static final String NAME_SCREEN_MAINTAB_HELP_CLICKED = "Screen -> Main Tab -> Help -> Clicked";
            public static final String NAME_SCREEN_MAINTAB_SETTINGS_CLICKED = "Screen -> Main Tab -> Settings -> Clicked";
            public static final String NAME_SCREEN_MAINTAB_RATE_APP_DIALOG_OPEN = "Screen -> Main Tab -> Rate App -> Open";

            // Names: collar-command
            public static final String NAME_COLLAR_COMMAND_STATIC = "Collar -> Command -> Static";
            public static final String NAME_COLLAR_COMMAND_TONE = "Collar -> Command -> Tone";
            public static final String NAME_COLLAR_COMMAND_VIBRATION = "Collar -> Command -> Vibration";
            public static final String NAME_COLLAR_COMMAND_STATIC_CHANGE_LEVEL = "Collar -> Command -> Static -> Change Level";

            // Names: settings
            public static final String NAME_SETTINGS_AUTOCONNECT_INFO = "Settings -> Auto-Connect -> Information";
            public static final String NAME_SETTINGS_AUTOCONNECT_STATE = "Settings -> Auto-Connect -> State";
            public static final String NAME_SETTINGS_ORIENTATION_LEFT = "Settings -> Orientation -> Left";
            public static final String NAME_SETTINGS_ORIENTATION_RIGHT = "Settings -> Orientation -> Right";
            public static final String NAME_SETTINGS_SELECT_COLLAR = "Settings -> Select Collar";
            public static final String NAME_SETTINGS_PRIMARY_CORRECTION_STATIC = "Settings -> Primary Correction -> Static";
            public static final String NAME_SETTINGS_PRIMARY_CORRECTION_TONE = "Settings -> Primary Correction -> Tone";
            public static final String NAME_SETTINGS_PRIMARY_CORRECTION_VIBRATION = "Settings -> Primary Correction -> Vibration";
            public static final String NAME_SETTINGS_RATE_APP_CLICKED = "Settings -> Rate App -> Clicked";

            // Names : collar-events
            public static final String NAME_COLLAR_ACTIONS_SEND_PIN_SAVED = "Collar -> Actions -> Send Pin Saved into Device";
            public static final String NAME_TUTORIAL_VIBRATION = "Tutorial -> Command -> Vibration";
            public static final String NAME_TUTORIAL_TONE = "Tutorial -> Command -> Tone";
            public static final String NAME_TUTORIAL_STATIC = "Tutorial -> Command -> Static";

            // Screens
            public static final String SCREEN_CONNECT_COLLAR = "connect_collar";
            public static final String SCREEN_ONBOARDING_SELECT_ORIENTATION = "onboarding_orientation";
            public static final String SCREEN_ONBOARDING_TERMS_CONDITIONS = "onboarding_terms_conditions";
            public static final String SCREEN_ONBOARDING_LOCATION_PERMISSION = "location_permission";
            public static final String SCREEN_COLLAR_AUTH_PIN = "collar_authorization_pin";
            public static final String SCREEN_COLLAR_SET_PIN = "collar_set_pin";
            public static final String SCREEN_SELECT_COLLAR = "select_collar";
            public static final String SCREEN_DASHBOARD_REMOTE = "dashboard_remote";
            public static final String SCREEN_DASHBOARD_HELP = "dashboard_help";
            public static final String SCREEN_DASHBOARD_SETTINGS = "dashboard_settings";
            public static final String SCREEN_ONBOARDING_WELCOME_SCREEN = "onboarding_connect_collar";
            public static final String SCREEN_RATE_APP = "rate_app";

            // Custom Properties
            public static final String PROP_SETTINGS_AUTOCONNECT_STATE = "collar_autoconnect_state";
            /**
             * Key for the id from getCollarId, used both in event parameters and as a user
             * property.
             */
            public static final String PROP_COLLAR = "collar";
            /**
             * Used only as a user property, holding the raw selected device address from
             * preferences rather than the formatted id.
             */
            public static final String PROP_COLLAR_ADDRESS = "collar_address";
            /**
             * Set by assignCollarToAnalytics to right or left from the handedness preference.
             */
            public static final String PROP_COLLAR_ORIENTATION = "collar_orientation";
            public static final String PROP_COLLAR_BATTERY_LEVEL = "collar_battery_level";
            public static final String PROP_COLLAR_RSSI_LEVEL = "collar_rssi_level";
            /**
             * Paired with the key above: this one carries the raw RSSI reading as a decimal
             * string, the other the result of CollarUtils.getSignalType for the same reading.
             */
            public static final String PROP_COLLAR_RSSI_LEVEL_NUMBER = "collar_rssi_level_number";
            /**
             * Value is authorized or not-authorized, taken from collarCommander.isAuthorized when
             * the event is built.
             */
            public static final String PROP_COLLAR_CURRENT_CONNECTION_STATUS = "collar_current_connection_status";
            public static final String PROP_COLLAR_COMMAND_STATIC_LEVEL = "collar_static_level";
            public static final String PROP_COLLAR_COMMAND_STATIC_CURRENT_LEVEL = "collar_current_level_type";
            public static final String PROP_COLLAR_CHANGE_LEVEL_TYPE = "collar_change_level_type";
            /**
             * Value is yes or no from collarCommander.isBluetoothAvailable.
             */
            public static final String PROP_BLE_AVAILABLE = "bluetooth_available";
            /**
             * Both Bluetooth class keys fall back to n/a when the class lookup throws.
             */
            public static final String PROP_COLLAR_BLE_CLASS = "collar_ble_class";
            public static final String PROP_COLLAR_BLE_MAJOR_CLASS = "collar_ble_major_class";

            // Other
            public static final String PATTERN_USER_ID = "Collar: %s";
            /**
             * Fixed event type for trackCollarEvents; the caller's category then goes in the
             * separate category slot.
             */
            public static final String EVENT_TYPE_COLLAR_ACTIVITY = "collar_activity";
        }
    }

    /**
     * Read on every event and user assignment, so parameters reflect the latest stored address,
     * battery and RSSI values rather than values cached at construction.
     */
    private final Preferences preferences;
    /**
     * Set once by getInstance and never cleared, so it lasts as long as the class stays loaded.
     */
    private static SDTAnalytics instance;
    /**
     * Fetched once in the constructor and used by the track methods; assignCollarToAnalytics looks
     * the manager up again instead.
     */
    private final PSAnalyticsManager analyticsManager;
    /**
     * Queried for authorization, Bluetooth availability and Bluetooth class each time the default
     * parameters are built.
     */
    private final CollarCommander collarCommander;

    /**
     * The first call creates the instance and resolves its dependencies at that moment; later
     * calls return the same object.
     */
    public static SDTAnalytics getInstance(){
        if (instance == null){
            instance = new SDTAnalytics();
        }
        return instance;
    }

    /**
     * Private so that only getInstance creates instances; each dependency comes from the
     * application-level factory or application class.
     */
    private SDTAnalytics(){
        preferences = DependencyFactory.makePreferences();
        analyticsManager = ThisApplication.getAnalyticsManager();
        collarCommander = DependencyFactory.makeCollarCommander();
    }

    /**
     * Derives the id from the stored device address on every call, so a newly selected collar is
     * picked up without recreating the instance.
     */
    private String getCollarId(){
        return CollarFormatter.collarId(this.preferences.getSelectedDeviceAddr());
    }

    /**
     * Identifies the analytics user by collar and records collar id, address and orientation as
     * user properties, all read from preferences at call time.
     */
    public void assignCollarToAnalytics(){
        String collarId = getCollarId();
        // Example: a collar id of X yields the user id Collar: X.
        String userId = String.format(Locale.getDefault(),SDTAnalyticsConstants.Events.PATTERN_USER_ID,collarId);
        // This local shadows the field of the same name for the rest of the method.
        PSAnalyticsManager analyticsManager = ThisApplication.getAnalyticsManager();
        analyticsManager.setAnalyticsUserId(userId);
        analyticsManager.assignUserProperty(SDTAnalyticsConstants.Events.PROP_COLLAR,collarId);
        analyticsManager.assignUserProperty(SDTAnalyticsConstants.Events.PROP_COLLAR_ADDRESS,preferences.getSelectedDeviceAddr());
        // A true result from getIsRightHanded maps to right, and false maps to left.
        analyticsManager.assignUserProperty(SDTAnalyticsConstants.Events.PROP_COLLAR_ORIENTATION,preferences.getIsRightHanded() ? "right" : "left");
    }

    /**
     * Passes the name straight through, with no collar parameters attached.
     */
    public void trackScreen(final String screenName){
        analyticsManager.trackScreen(screenName);
    }

    /**
     * Convenience overload; the empty map means only the default collar parameters are sent.
     */
    public void trackEvents(final String category,final String action, final String label){
        trackEvents(category, action, label, new HashMap<>());
    }

    /**
     * General event path. It handles parameters the same way as trackCollarEvents and differs only
     * in the event type it sends.
     */
    public void trackEvents(final String category,final String action, final String label, Map<String,String> customParams){
        // A fresh map is built on each call, so merging caller entries never alters a map shared
        // between events.
        Map<String,String> params = generateDefaultCollarParams();
        // Caller entries are applied after the defaults, so a key present in both keeps the
        // caller's value. For example, passing collar_battery_level=50 replaces the stored battery
        // reading. customParams must not be null, because putAll dereferences it.
        params.putAll(customParams);
        // The category fills both the event-type slot and the category slot of the manager call.
        analyticsManager.trackEvents(category,category,action,label,params);
    }

    /**
     * Convenience overload with an empty custom map, so only the default collar parameters are
     * sent.
     */
    public void trackCollarEvents(final String category, final String action, final String label){
        trackCollarEvents(category,action, label, new HashMap<>());
    }

    /**
     * Unlike the other event methods, this sends no default collar parameters. It uses the fixed
     * event type tutorial_begin and puts the type argument in the label slot.
     */
    public void trackTutorialEvent(final String category, final String action, final String type){
        analyticsManager.trackEvents("tutorial_begin",category,action,type,new HashMap<>());
    }

    /**
     * Snapshot of collar state shared by both event paths. Every value is a string, and numeric
     * readings are converted with Integer.toString.
     */
    private Map<String,String> generateDefaultCollarParams(){
        // Placeholders kept when the Bluetooth class lookup fails.
        String bleClass = "n/a";
        String bleMajorClass = "n/a";

        HashMap<String,String> params = new HashMap<String, String>();
        // Preferences and the commander are read afresh on each call, so the values describe the
        // moment the event is tracked.
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR,getCollarId());
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR_BATTERY_LEVEL,Integer.toString(preferences.getLastBatteryLevelRead()));
        // The same RSSI reading is sent twice: mapped through CollarUtils.getSignalType here, and
        // as the raw number on the next line. For example, a reading of -60 is sent as the string
        // -60 under the number key.
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR_RSSI_LEVEL, CollarUtils.getSignalType(preferences.getLastRssiLevelRead()));
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR_RSSI_LEVEL_NUMBER, Integer.toString(preferences.getLastRssiLevelRead()));
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR_CURRENT_CONNECTION_STATUS,(collarCommander.isAuthorized() ? "authorized" : "not-authorized"));
        params.put(SDTAnalyticsConstants.Events.PROP_BLE_AVAILABLE, collarCommander.isBluetoothAvailable() ? "yes" : "no");

        // Any exception is swallowed here, including a NullPointerException if getBluetoothClass
        // returns null, so event tracking continues without class data.
        try{
            // The device class is held in a local and copied to bleClass only after the major
            // class also succeeds, so both keys carry real numbers or both stay n/a.
            String deviceClass = Integer.toString(collarCommander.getBluetoothClass().getDeviceClass());
            bleMajorClass = Integer.toString(collarCommander.getBluetoothClass().getMajorDeviceClass());
            bleClass = deviceClass;
        }catch (Exception e){
            // n/a - bleMajor&Class
        }
        // Always written, with either the class numbers or the n/a placeholders.
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR_BLE_CLASS, bleClass);
        params.put(SDTAnalyticsConstants.Events.PROP_COLLAR_BLE_MAJOR_CLASS, bleMajorClass);

        return params;
    }

    /**
     * Collar event path: the default parameters plus the caller's, with caller values winning on
     * duplicate keys, sent under the fixed collar activity event type.
     */
    public void trackCollarEvents(final String category, final String action, final String label, Map<String,String> customParams){
        Map<String,String> params = generateDefaultCollarParams();
        params.putAll(customParams);
        analyticsManager.trackEvents(SDTAnalyticsConstants.Events.EVENT_TYPE_COLLAR_ACTIVITY,category,action,label,params);
    }
}
