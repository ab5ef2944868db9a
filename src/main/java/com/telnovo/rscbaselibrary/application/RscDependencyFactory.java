package com.telnovo.rscbaselibrary.application;

import android.preference.PreferenceManager;

import com.telnovo.rscbaselibrary.data.analytics.Analytics;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;
import com.telnovo.rscbaselibrary.data.preferences.PreferencesDataAccessor;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;

/**
 * Builds the base library's helpers over the application's default shared preferences. The
 * logger and the analytics are built once and shared; preferences are built on each call.
 */
public class RscDependencyFactory
{
    public static MobileLogger mobileLogger;
    private static Analytics analytics;

    public static MobileLogger makeMobileLogger()
    {
        if (mobileLogger == null) {
            mobileLogger = new MobileLogger(makeRscBasePreferences(), makeAnalytics());
        }

        return mobileLogger;
    }

    public static RscBasePreferences makeRscBasePreferences()
    {
        return new RscBasePreferences(new PreferencesDataAccessor(
                PreferenceManager.getDefaultSharedPreferences(RscBaseApplication.getAppContext())));
    }

    public static Analytics makeAnalytics()
    {
        if (analytics == null) {
            RscBaseApplication application = (RscBaseApplication) RscBaseApplication.getAppContext();
            analytics = new Analytics(application.getMobileAnalyticsManager(), makeRscBasePreferences());
        }

        return analytics;
    }
}
