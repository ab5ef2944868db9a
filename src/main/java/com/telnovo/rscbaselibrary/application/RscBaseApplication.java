package com.telnovo.rscbaselibrary.application;

import android.app.Application;
import android.content.Context;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;

/**
 * Base application of the RSC apps: keeps the application context for the dependency factories
 * and counts the runs of the app under its install UUID.
 */
public abstract class RscBaseApplication extends Application
{
    private static Context appContext;

    public static Context getAppContext()
    {
        return appContext;
    }

    /**
     * The Amazon Mobile Analytics manager that RscDependencyFactory.makeAnalytics hands to
     * Analytics.
     */
    protected abstract MobileAnalyticsManager getMobileAnalyticsManager();

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = this;

        RscBasePreferences prefs = RscDependencyFactory.makeRscBasePreferences();
        prefs.generateInstallUuidIfNeeded();
        prefs.incrementNumberOfTimesRun();
    }
}
