/*
 * Typed getters and setters over a key-value store, reached through the accessor inherited from
 * RscBasePreferences, with one string key per setting. Each getter passes a fallback that is
 * returned while its key has never been written, so the defaults live here rather than in the
 * store. Collar PINs are stored under keys built from the device address instead of a fixed
 * constant. The selected serial number is the only string setting whose fallback is null.
 */
package net.rensatix.blecollar3.domain.preferences;

import android.util.Log;

import com.telnovo.rscbaselibrary.data.preferences.PreferencesDataAccessor;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;

import java.util.Date;

public class Preferences extends RscBasePreferences {
    /**
     * Layout codes stored under BUTTON_LAYOUT by setButtonLayout; getButtonLayout falls back to
     * BUTTON_LAYOUT_TONE (3) when nothing is stored.
     */
    public static final int BUTTON_LAYOUT_STATIC = 1;
    public static final int BUTTON_LAYOUT_VIBRATE = 2;
    public static final int BUTTON_LAYOUT_TONE = 3;
    public Preferences(PreferencesDataAccessor preferencesDataAccessor) {
        super(preferencesDataAccessor);
    }


    /**
     * Keys under which each setting is stored. Changing a key's text leaves the old value behind
     * under the old key, and the matching getter returns its fallback again.
     */
    public final static String STIMULATION_INTENSITY = "stimulation_intensity";
    public final static String BUTTON_LAYOUT = "button_layout";
    public final static String IS_RIGHT_HANDED = "is_right_handed";
    public final static String AUTO_CONNECT_MODE = "auto_connect_mode";
    public final static String LAST_BATTERY_LEVEL_READ = "last_battery_level_read";
    public final static String LAST_RSSI_LEVEL_READ = "last_rssi_level_read";
    public final static String SELECTED_COLLAR_SERIAL_NUMBER = "selected_collar_serial_number";
    public final static String FIRST_TIME_STATIC_BUTTON = "first_time_static_button";
    public final static String FIRST_TIME_VIBRATE_BUTTON = "first_time_vibrate_button";
    public final static String FIRST_TIME_TONE_BUTTON = "first_time_tone_button";
    public final static String FIRST_TIME_INCREMENT_CONTROL = "first_time_increment_control";
    public final static String FIRST_TIME_TERMS_AND_CONDITIONS = "first_time_terms_and_conditions";
    public final static String SELECTED_DEVICE_NAME = "selected_device_name";
    public final static String SELECTED_DEVICE_ADDR = "selected_device_addr";
    public final static String RATE_APP_RUN_COUNT = "rate_app_run_count";
    public final static String FIRST_TIME_INSTALL_COLLAR = "first_time_install_collar";
    public final static String LAST_SHOWN_MIGRATION_ALERT = "last_shown_migration_alert";
    public final static String FORCE_SHOWN_MIGRATION_ALERT = "force_shown_migration_alert";

    //region RateAppRunCount
    public static final int STARTING_RATE_APP_RUN_COUNT = 6;

    /**
     * Returns STARTING_RATE_APP_RUN_COUNT (6) until setRateAppRunCount has stored a value; after
     * that it returns whatever the caller last wrote, with no bounds check.
     */
    public int getRateAppRunCount() {
        return this.preferencesDataAccessor.getIntegerPreference(RATE_APP_RUN_COUNT, STARTING_RATE_APP_RUN_COUNT);
    }

    public void setRateAppRunCount(int count) {
        this.preferencesDataAccessor.setIntegerPreference(RATE_APP_RUN_COUNT, count);
    }
    //endregion

    //region _firstTime...
    public boolean getIsFirstTimeStaticButton() {
        // This flag and the three below it read true until a setter stores false, so a fresh
        // install reports every one of them as true.
        return this.preferencesDataAccessor.getBooleanPreference(FIRST_TIME_STATIC_BUTTON, true);
    }

    public void setIsFirstTimeStaticButton(boolean value) {
        this.preferencesDataAccessor.setBooleanPreference(FIRST_TIME_STATIC_BUTTON, value);
    }

    public boolean getIsFirstTimeVibrateButton() {
        return this.preferencesDataAccessor.getBooleanPreference(FIRST_TIME_VIBRATE_BUTTON, true);
    }

    public void setIsFirstTimeVibrateButton(boolean value) {
        this.preferencesDataAccessor.setBooleanPreference(FIRST_TIME_VIBRATE_BUTTON, value);
    }

    public boolean getIsFirstTimeToneButton() {
        return this.preferencesDataAccessor.getBooleanPreference(FIRST_TIME_TONE_BUTTON, true);
    }

    public void setIsFirstTimeToneButton(boolean value) {
        this.preferencesDataAccessor.setBooleanPreference(FIRST_TIME_TONE_BUTTON, value);
    }

    public boolean getIsFirstTimeIncrementControl() {
        return this.preferencesDataAccessor.getBooleanPreference(FIRST_TIME_INCREMENT_CONTROL, true);
    }

    public void setIsFirstTimeIncrementControl(boolean value) {
        this.preferencesDataAccessor.setBooleanPreference(FIRST_TIME_INCREMENT_CONTROL, value);
    }

    /**
     * Unlike the flags above, this one defaults to false, so a fresh install counts as not agreed.
     * It is stored under the FIRST_TIME_TERMS_AND_CONDITIONS key.
     */
    public boolean getIsAgreedToTermsAndConditions() {
        return this.preferencesDataAccessor.getBooleanPreference(FIRST_TIME_TERMS_AND_CONDITIONS, false);
    }

    public void setIsAgreedToTermsAndConditions(boolean value) {
        this.preferencesDataAccessor.setBooleanPreference(FIRST_TIME_TERMS_AND_CONDITIONS, value);
    }
    //endregion _firstTime...

    //region Stimulation Intensity
    public int getStimulationIntensity() {
        // Falls back to 1 when no intensity is stored; values are stored as given, with no range
        // check.
        return this.preferencesDataAccessor.getIntegerPreference(STIMULATION_INTENSITY, 1);
    }

    public void setStimulationIntensity(int intensity) {
        this.preferencesDataAccessor.setIntegerPreference(STIMULATION_INTENSITY, intensity);
    }
    //endregion Stimulation Intensity

    // Selected BLE Device (name)
    public String getSelectedDeviceName() {
        // Returns an empty string, not null, when no device has been stored; the address getter
        // below does the same.
        return this.preferencesDataAccessor.getStringPreference(SELECTED_DEVICE_NAME, "");
    }
    public void setSelectedDeviceName(String name) {
        this.preferencesDataAccessor.setStringPreference(SELECTED_DEVICE_NAME, name);
    }

    // Selected BLE Device address
    public String getSelectedDeviceAddr() {
        return this.preferencesDataAccessor.getStringPreference(SELECTED_DEVICE_ADDR, "");
    }
    public void setSelectedDeviceAddr(String addr) {
        this.preferencesDataAccessor.setStringPreference(SELECTED_DEVICE_ADDR, addr);
    }

    /**
     * Falls back to null, not "", so callers should test with isSelectedSerialNumberSet, which
     * treats both null and empty as unset. The value is written by setSerialNumber further down.
     */
    public String getSelectedSerialNumber() {
        return this.preferencesDataAccessor.getStringPreference(SELECTED_COLLAR_SERIAL_NUMBER,null);
    }

    //region Button Layout
    public int getButtonLayout() {
        // Falls back to BUTTON_LAYOUT_TONE; the stored int is not checked against the three layout
        // constants.
        return this.preferencesDataAccessor.getIntegerPreference(BUTTON_LAYOUT, BUTTON_LAYOUT_TONE);
    }

    public void setButtonLayout(int buttonLayout) {
        this.preferencesDataAccessor.setIntegerPreference(BUTTON_LAYOUT, buttonLayout);
    }
    //endregion Button Layout

    //region Is Right Handed
    public boolean getIsRightHanded() {
        // Defaults to true, as does getAutoConnectMode below.
        return this.preferencesDataAccessor.getBooleanPreference(IS_RIGHT_HANDED, true);
    }

    public void setIsRightHanded(boolean isRightHanded) {
        this.preferencesDataAccessor.setBooleanPreference(IS_RIGHT_HANDED, isRightHanded);
    }
    //endregion Is Right Handed

    //region Auto Connect Mode
    public boolean getAutoConnectMode() {
        return this.preferencesDataAccessor.getBooleanPreference(AUTO_CONNECT_MODE, true);
    }

    public void setAutoConnectMode(boolean autoConnectMode) {
        this.preferencesDataAccessor.setBooleanPreference(AUTO_CONNECT_MODE, autoConnectMode);
    }
    //endregion Auto Connect Mode

    //region Battery Level
    public int getLastBatteryLevelRead() {
        // Falls back to -1 when nothing has been stored, while the RSSI getter below falls back to
        // 1.
        return this.preferencesDataAccessor.getIntegerPreference(LAST_BATTERY_LEVEL_READ, -1);
    }

    public int getLastRssiLevelRead() {
        return this.preferencesDataAccessor.getIntegerPreference(LAST_RSSI_LEVEL_READ, 1);
    }

    public void setLastBatteryLevelRead(int batteryLevel) {
        this.preferencesDataAccessor.setIntegerPreference(LAST_BATTERY_LEVEL_READ, batteryLevel);
    }

    public void setLastRssiLevelRead(int rssiLevel) {
        this.preferencesDataAccessor.setIntegerPreference(LAST_RSSI_LEVEL_READ, rssiLevel);
    }
    //endregion Battery Level

    //region FIRST_TIME_INSTALL_COLLAR
    public Boolean isFirstTimeInstallCollar() {
        // Falls back to false; the value from the accessor is returned as a boxed Boolean.
        return this.preferencesDataAccessor.getBooleanPreference(FIRST_TIME_INSTALL_COLLAR, false);
    }

    public void setFirstTimeInstallCollar(Boolean isFirstTimeInstall) {
        this.preferencesDataAccessor.setBooleanPreference(FIRST_TIME_INSTALL_COLLAR, isFirstTimeInstall);
    }
    /**
     * Writes true only when the stored flag is false or unset, so the write is skipped once it
     * already holds true. Nothing here sets it back to false except setFirstTimeInstallCollar.
     */
    public void assignFirstTimeInstallCollar() {
        if (!isFirstTimeInstallCollar())
            setFirstTimeInstallCollar(true);
    }
    //endregion FIRST_TIME_INSTALL_COLLAR

    //region Pin storage
    public boolean isPinSetForCollar(String address) {
        // Tests whether a PIN key exists at all, so a collar whose stored PIN equals the "0000"
        // fallback still counts as set.
        String pinKey = createKeyFromAddress(address);
        // The log line queries the store once, and the returned value comes from a second,
        // separate call on the next line.
        Log.d("Prefs", "isPinSetForCollar " + pinKey + " : " + this.preferencesDataAccessor.isPreferenceSet(pinKey));
        return this.preferencesDataAccessor.isPreferenceSet(pinKey);
    }

    public String getPinForCollar(String address) {
        String pinKey = createKeyFromAddress(address);
        Log.d("Prefs", "getPinForCollar " + pinKey);
        // Returns "0000" when no PIN is stored for this address; use isPinSetForCollar to tell
        // that case apart from a stored "0000".
        return this.preferencesDataAccessor.getStringPreference(pinKey, "0000");
    }

    public void setPinForCollar(String address, String pin) {
        String pinKey = createKeyFromAddress(address);
        Log.d("Prefs", "setPinForCollar " + pinKey);
        this.preferencesDataAccessor.setStringPreference(pinKey, pin);
    }

    /**
     * True only for a non-null, non-empty serial. The getter is called twice, so the store is read
     * twice.
     */
    public Boolean isSelectedSerialNumberSet(){
        return (getSelectedSerialNumber() != null && !getSelectedSerialNumber().isEmpty());
    }
    /**
     * Strips colons and adds the prefix "pin", so "AA:BB:CC:DD:EE:FF" becomes "pinAABBCCDDEEFF".
     * Case is kept, so the same address in lower case maps to a different key. A null address
     * throws NullPointerException from replace.
     */
    private String createKeyFromAddress(String address) {
        return "pin" + address.replace(":", "");
    }
    /**
     * Stores the serial that getSelectedSerialNumber reads back, and logs the new value at debug
     * level.
     */
    public void setSerialNumber(String serialNumber){
        Log.d("Prefs", "new serialNumber: " + serialNumber);
        this.preferencesDataAccessor.setStringPreference(SELECTED_COLLAR_SERIAL_NUMBER, serialNumber);
    }
    //endregion Pin Storage

    //region Alerts
    public void setLastShownMigrationAlert(Date dateShown) {
        // Stores the date as epoch milliseconds from Date.getTime; a null date throws
        // NullPointerException.
        this.preferencesDataAccessor.setLongPreference(LAST_SHOWN_MIGRATION_ALERT, dateShown.getTime());
    }

    public Long getLastShownMigrationAlert() {
        // Returns epoch milliseconds, or 0 when no alert time has been stored.
        return this.preferencesDataAccessor.getLongPreference(LAST_SHOWN_MIGRATION_ALERT, 0L);
    }

    public void setForceShownMigrationAlert(Boolean forceShow) {
        this.preferencesDataAccessor.setBooleanPreference(FORCE_SHOWN_MIGRATION_ALERT, forceShow);
    }

    public Boolean getForceShownMigrationAlert() {
        // Defaults to false until setForceShownMigrationAlert stores a value.
        return this.preferencesDataAccessor.getBooleanPreference(FORCE_SHOWN_MIGRATION_ALERT, false);
    }
    //endregion Alerts
}
