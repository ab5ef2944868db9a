/*
 * Gives named, typed access to the library's stored settings: a run counter, a per-install UUID,
 * the user email and test group attached to analytics events, and five flags that choose which log
 * levels MobileLogger forwards to analytics. Each getter reads through PreferencesDataAccessor
 * with a fixed fallback. Unset strings read as empty, the run count as 0, four flags as false and
 * the error flag as true. Setters write straight through, so values persist across launches.
 */
package com.telnovo.rscbaselibrary.data.preferences;

import java.util.UUID;

/**
 * This class provides access to RSC specific preferences.
 */
public class RscBasePreferences
{
    /**
     * Protected, so a subclass reaches the same accessor for its own keys.
     */
    protected PreferencesDataAccessor preferencesDataAccessor;

    /**
     * These strings are the names under which values are stored, so renaming one makes existing
     * installs read the fallback instead of their saved value.
     */
    public final static String NUMBER_OF_TIMES_RUN = "number_of_times_run";
    public final static String INSTALL_UUID = "install_uuid";
    public final static String USER_EMAIL = "user_email";
    public final static String TEST_GROUP = "test_group";
    public final static String LOG_UI_EVENTS_TO_ANALYTICS = "log_ui_events_to_analytics";
    public final static String LOG_DEBUG_EVENTS_TO_ANALYTICS = "log_debug_events_to_analytics";
    public final static String LOG_INFO_EVENTS_TO_ANALYTICS = "log_info_events_to_analytics";
    public final static String LOG_WARNING_EVENTS_TO_ANALYTICS = "log_warning_events_to_analytics";
    public final static String LOG_ERROR_EVENTS_TO_ANALYTICS = "log_error_events_to_analytics";

    public final static String ANALYTICS_APP_ID = "analytics_app_id";
    public final static String ANALYTICS_IDENTITY_POOL_ID = "analytics_identity_pool_id";

    public RscBasePreferences(PreferencesDataAccessor preferencesDataAccessor)
    {
        this.preferencesDataAccessor = preferencesDataAccessor;
    }

    public int getNumberOfTimesRun()
    {
        return preferencesDataAccessor.getIntegerPreference(NUMBER_OF_TIMES_RUN, 0);
    }

    public int incrementNumberOfTimesRun()
    {
        // Read, add one, then write back: on the first call the stored 0 becomes 1, and 1 is both
        // stored and returned.
        int numberOfTimesRun = getNumberOfTimesRun();

        numberOfTimesRun += 1;
        preferencesDataAccessor.setIntegerPreference(NUMBER_OF_TIMES_RUN, numberOfTimesRun);

        return numberOfTimesRun;
    }

    public String getInstallUuid()
    {
        // Empty until generateInstallUuidIfNeeded has run, so analytics events recorded earlier
        // carry an empty UUID attribute.
        return preferencesDataAccessor.getStringPreference(INSTALL_UUID, "");
    }

    /**
     * Generate an Install UUID if one has not been set yet.
     */
    public void generateInstallUuidIfNeeded()
    {
        // Tests for presence rather than for an empty value, so the UUID is created once per
        // install and kept on later calls, and a key already holding an empty string is left as
        // is.
        if(!preferencesDataAccessor.isPreferenceSet(INSTALL_UUID))
        {
            // Set the UUID
            UUID uuid = UUID.randomUUID();
            // toString gives the standard hyphenated form, 8-4-4-4-12 hex digits.
            preferencesDataAccessor.setStringPreference(INSTALL_UUID, uuid.toString());
        }
    }

    public String getUserEmail()
    {
        return preferencesDataAccessor.getStringPreference(USER_EMAIL, "");
    }

    public void setUserEmail(String userEmail)
    {
        preferencesDataAccessor.setStringPreference(USER_EMAIL, userEmail);
    }

    public String getTestGroup()
    {
        return preferencesDataAccessor.getStringPreference(TEST_GROUP, "");
    }

    public void setTestGroup(String testGroup)
    {
        preferencesDataAccessor.setStringPreference(TEST_GROUP, testGroup);
    }

    public boolean getLogUIEventsToAnalytics()
    {
        // False when never set, so UI events stay console-only until enabled.
        return preferencesDataAccessor.getBooleanPreference(LOG_UI_EVENTS_TO_ANALYTICS, false);
    }

    public void setLogUIEventsToAnalytics(boolean value)
    {
        preferencesDataAccessor.setBooleanPreference(LOG_UI_EVENTS_TO_ANALYTICS, value);
    }

    public boolean getLogDebugEventsToAnalytics()
    {
        return preferencesDataAccessor.getBooleanPreference(LOG_DEBUG_EVENTS_TO_ANALYTICS, false);
    }

    public void setLogDebugEventsToAnalytics(boolean value)
    {
        preferencesDataAccessor.setBooleanPreference(LOG_DEBUG_EVENTS_TO_ANALYTICS, value);
    }

    public boolean getLogInfoEventsToAnalytics()
    {
        return preferencesDataAccessor.getBooleanPreference(LOG_INFO_EVENTS_TO_ANALYTICS, false);
    }

    public void setLogInfoEventsToAnalytics(boolean value)
    {
        preferencesDataAccessor.setBooleanPreference(LOG_INFO_EVENTS_TO_ANALYTICS, value);
    }

    public boolean getLogWarningEventsToAnalytics()
    {
        return preferencesDataAccessor.getBooleanPreference(LOG_WARNING_EVENTS_TO_ANALYTICS, false);
    }

    public void setLogWarningEventsToAnalytics(boolean value)
    {
        preferencesDataAccessor.setBooleanPreference(LOG_WARNING_EVENTS_TO_ANALYTICS, value);
    }

    public boolean getLogErrorEventsToAnalytics()
    {
        // Defaults to true, unlike the other four flags, so errors reach analytics until this is
        // switched off.
        return preferencesDataAccessor.getBooleanPreference(LOG_ERROR_EVENTS_TO_ANALYTICS, true);
    }

    public void setLogErrorEventsToAnalytics(boolean value)
    {
        preferencesDataAccessor.setBooleanPreference(LOG_ERROR_EVENTS_TO_ANALYTICS, value);
    }
}
