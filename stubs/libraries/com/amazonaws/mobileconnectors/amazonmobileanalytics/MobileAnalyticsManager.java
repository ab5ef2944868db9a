/*
 * Stand-in for Amazon Mobile Analytics (that module is not served here). Sessions are paused and
 * resumed, events are recorded and, on submit, written to the Android log under the tag
 * "MobileAnalytics"; nothing is sent.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.List;

/**
 * getOrCreateInstance ignores the context, app id, region and credentials that the library would
 * connect with, and keeps one shared instance; recordEvent holds events in memory until
 * submitEvents logs each one and clears the list.
 */
public class MobileAnalyticsManager {
    private static final String TAG = "MobileAnalytics";
    private static MobileAnalyticsManager instance;

    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            Regions region, CognitoCachingCredentialsProvider credentialsProvider) {
        if (instance == null) {
            instance = new MobileAnalyticsManager();
        }
        return instance;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public static class SessionClient {
        public void pauseSession() {
            Log.i(TAG, "session paused");
        }

        public void resumeSession() {
            Log.i(TAG, "session resumed");
        }
    }

    public static class EventClient {
        private final List<AnalyticsEvent> recorded = new ArrayList<>();

        public AnalyticsEvent createEvent(String eventType) {
            return new AnalyticsEvent(eventType);
        }

        public synchronized void recordEvent(AnalyticsEvent event) {
            recorded.add(event);
        }

        public synchronized void submitEvents() {
            for (AnalyticsEvent event : recorded) {
                Log.i(TAG, "submitted " + event);
            }
            recorded.clear();
        }
    }
}
