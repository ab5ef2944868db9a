/*
 * Wraps a MobileAnalyticsManager to resume and pause analytics sessions and to record events.
 * Logger events are built in one call: the level string is mapped to a Log-prefixed event type,
 * and the install UUID, user email and test group from RscBasePreferences are attached as
 * attributes. Custom events are built across several calls. initializeCustomEvent creates the
 * event held in customEvent, the add methods extend it, and recordCustomEvent hands it to the
 * event client, so callers must keep that order. Session and logger methods do nothing while the
 * manager is null.
 */
package com.telnovo.rscbaselibrary.data.analytics;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;

import java.util.HashMap;

/**
 * This class manages Amazon Mobile Analytics.
 */
public class Analytics
{
    /**
     * May be null, and passing null makes the session and logger-event methods do nothing.
     */
    private MobileAnalyticsManager analyticsManager;

    private RscBasePreferences prefs;

    /**
     * Holds the event being built between initializeCustomEvent and recordCustomEvent; each
     * initializeCustomEvent call replaces it, dropping anything added but not yet recorded.
     */
    private AnalyticsEvent customEvent;

    private HashMap<String, String> attributes;

    private HashMap<String, Double> metrics;

    public Analytics(MobileAnalyticsManager analyticsManager, RscBasePreferences prefs)
    {
        this.analyticsManager = analyticsManager;
        this.prefs = prefs;
    }

    public void resumeSession()
    {
        if (analyticsManager != null)
        {
            analyticsManager.getSessionClient().resumeSession();
        }
    }

    public void pauseSession()
    {
        if (analyticsManager != null)
        {
            analyticsManager.getSessionClient().pauseSession();
            // Submitting right after pausing sends the events recorded during the session at pause
            // time instead of holding them.
            analyticsManager.getEventClient().submitEvents();
        }
    }

    public void recordMobileLoggerAnalyticsEvent(String eventType, String source, String description)
    {
        if (analyticsManager != null)
        {
            // Every logger event carries the same three preference-backed attributes; each of
            // those getters returns an empty string when its value was never stored.
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent(convertEventString(eventType))
                .withAttribute("Source", source)
                .withAttribute("Description", description)
                .withAttribute("UUID", prefs.getInstallUuid())
                .withAttribute("UserEmail", prefs.getUserEmail())
                .withAttribute("TestGroup", prefs.getTestGroup());

            analyticsManager.getEventClient().recordEvent(event);
        }
    }

    /**
     * Convert the event type string passed in to the type expected by Amazon Mobile Analytics.
     */
    private String convertEventString(String eventType)
    {
        // Matching is exact and case-sensitive: "Error" becomes "LogError", while "error" or any
        // other string falls through to "LogUnknown"; a null eventType throws NullPointerException
        // here.
        if (eventType.equals("UI"))
        {
            return "LogUI";
        } else if (eventType.equals("Debug"))
        {
            return "LogDebug";
        }
        else if (eventType.equals("Info"))
        {
            return "LogInfo";
        }
        else if (eventType.equals("Warning"))
        {
            return "LogWarning";
        }
        else if (eventType.equals("Error"))
        {
            return "LogError";
        }
        else
        {
            return "LogUnknown";
        }
    }

    public void initializeCustomEvent(String eventType)
    {
        // The type is used as given, without going through convertEventString.
        customEvent = analyticsManager.getEventClient().createEvent(eventType);
    }

    public void addCustomEventAttribute(String key, String value)
    {
        // Attributes or metrics added before initializeCustomEvent are silently dropped.
        if (customEvent != null)
        {
            customEvent.withAttribute(key, value);
        }
    }

    public void addCustomEventMetric(String key, Double value)
    {
        if (customEvent != null)
        {
            customEvent.withMetric(key, value);
        }
    }

    public void recordCustomEvent()
    {
        analyticsManager.getEventClient().recordEvent(customEvent);
    }
}
