/*
 * Holds the Firebase app and analytics instances, plus the device-property flag.
 */
package net.rensatix.analyticsManager

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

class PSAnalyticsOptions (val fbInstance: FirebaseApp, val fbAnalytics: FirebaseAnalytics){
    var useDefaultDeviceProperties = true
}
