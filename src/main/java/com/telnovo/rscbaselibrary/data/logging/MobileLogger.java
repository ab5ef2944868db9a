/*
 * Writes each message to the Android console at the level matching its kind, with UI events at
 * verbose. When the matching preference flag is on, it also forwards the message to Analytics as a
 * logger event. The Object overloads turn the caller into its simple class name, which becomes
 * both the console tag and the analytics Source attribute. Flags are read from RscBasePreferences
 * on every call, so a change saved in the settings screen takes effect on the next log call.
 */
package com.telnovo.rscbaselibrary.data.logging;

import android.util.Log;

import com.telnovo.rscbaselibrary.data.analytics.Analytics;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;

/**
 * This class is used by the application for all of its logging needs.  It logs
 * the event to the Android console and determines whether or not to also send events
 * to Amazon Mobile Analytics.
 */
public class MobileLogger
{
    RscBasePreferences prefs;
    Analytics analytics;

    public MobileLogger(RscBasePreferences prefs, Analytics analytics)
    {
        this.prefs = prefs;
        this.analytics = analytics;
    }

    /**
     * Call this version, passing the calling Activity as the first argument and this
     * will call the method below.
     */
    public void logUIEvent(Object sourceObject, String description)
    {
        // For a CustomerServiceActivity caller the tag is "CustomerServiceActivity"; an anonymous
        // class yields an empty name, and a null sourceObject throws NullPointerException.
        this.logUIEvent(sourceObject.getClass().getSimpleName(), description);
    }

    public void logDebugEvent(Object sourceObject, String description)
    {
        this.logDebugEvent(sourceObject.getClass().getSimpleName(), description);
    }

    public void logInfoEvent(Object sourceObject, String description)
    {
        this.logInfoEvent(sourceObject.getClass().getSimpleName(), description);
    }

    public void logWarningEvent(Object sourceObject, String description)
    {
        this.logWarningEvent(sourceObject.getClass().getSimpleName(), description);
    }

    public void logErrorEvent(Object sourceObject, String description)
    {
        this.logErrorEvent(sourceObject.getClass().getSimpleName(), description);
    }

    public void logUIEvent(String source, String description)
    {
        // UI is the only level whose console text gets a prefix, e.g. "UI: Close Button Clicked";
        // the description sent to analytics has no prefix.
        Log.v(source, "UI: " + description);

        if (prefs.getLogUIEventsToAnalytics())
        {
            // The level string must match one of those in Analytics.convertEventString, where "UI"
            // becomes "LogUI"; any other string is recorded as "LogUnknown".
            analytics.recordMobileLoggerAnalyticsEvent("UI", source, description);
        }
    }

    public void logDebugEvent(String source, String description)
    {
        Log.d(source, description);

        if (prefs.getLogDebugEventsToAnalytics())
        {
            analytics.recordMobileLoggerAnalyticsEvent("Debug", source, description);
        }
    }

    public void logInfoEvent(String source, String description)
    {
        // Info and Warning record to analytics before writing the console line, whereas UI, Debug
        // and Error write the console line first.
        if (prefs.getLogInfoEventsToAnalytics())
        {
            analytics.recordMobileLoggerAnalyticsEvent("Info", source, description);
        }

        Log.i(source, description);
    }

    public void logWarningEvent(String source, String description)
    {
        if (prefs.getLogWarningEventsToAnalytics())
        {
            analytics.recordMobileLoggerAnalyticsEvent("Warning", source, description);
        }

        Log.w(source, description);
    }

    public void logErrorEvent(String source, String description)
    {
        Log.e(source, description);

        // Error is the only level forwarded when nothing is stored, because its flag falls back to
        // true.
        if (prefs.getLogErrorEventsToAnalytics())
        {
            analytics.recordMobileLoggerAnalyticsEvent("Error", source, description);
        }
    }
}
