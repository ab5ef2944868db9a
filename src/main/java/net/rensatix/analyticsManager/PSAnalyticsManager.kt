/*
 * Wraps the FirebaseAnalytics instance from the options. Building it turns collection on and,
 * unless the options disable it, stores device build details as user properties. Events and screen
 * views go out as bundles with item id, name, category and content type, plus caller properties.
 */
package net.rensatix.analyticsManager

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class PSAnalyticsManager(private val options: PSAnalyticsOptions) {
    private val providers: ArrayList<PSAnalyticsProvider> = arrayListOf(PSAnalyticsProvider.Firebase)
    private val defaultProperties: HashMap<String, String> = HashMap()

    /**
     * This runs only at construction, so useDefaultDeviceProperties must be set on the options
     * before the manager is built.
     */
    init {
        options.fbAnalytics.setAnalyticsCollectionEnabled(true)

        if(options.useDefaultDeviceProperties){
            appendDefaultPropertiesWithCurrentBuild()
        }
    }

    /**
     * Only stores the pair locally, replacing any earlier value for the same name; nothing reaches
     * Firebase until appendDefaultPropertiesWithCurrentBuild sends the map.
     */
    fun appendDefaultPropertyEvent(name: String, value: String){
        this.defaultProperties[name] = value
    }

    fun appendDefaultPropertiesWithCurrentBuild(){
        appendDefaultPropertyEvent("item_brand", Build.BRAND)
        appendDefaultPropertyEvent("item_manufacturer", Build.MANUFACTURER)
        appendDefaultPropertyEvent("item_model", Build.MODEL)
        appendDefaultPropertyEvent("item_hardware", Build.HARDWARE)
        appendDefaultPropertyEvent("item_board", Build.BOARD)
        appendDefaultPropertyEvent("item_display", Build.DISPLAY)
        appendDefaultPropertyEvent("item_bootloader", Build.BOOTLOADER)
        appendDefaultPropertyEvent("item_fingerprint", Build.FINGERPRINT)
        appendDefaultPropertyEvent("item_version_codename", Build.VERSION.CODENAME)
        // BASE_OS and SECURITY_PATCH exist only from API 23, so older devices skip these two keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            appendDefaultPropertyEvent("item_version_base_os", Build.VERSION.BASE_OS)
            appendDefaultPropertyEvent("item_version_security_patch", Build.VERSION.SECURITY_PATCH)
        }
        appendDefaultPropertyEvent("item_version_release", Build.VERSION.RELEASE)

        // Sends the whole map, including pairs appended earlier by name, not just the build
        // values.
        assignUserProperties(this.defaultProperties)
    }

    fun trackScreen(screenName: String){
        trackEvents("custom_screen_view", screenName, screenName, "screen_view", HashMap())
    }

    fun trackScreen(screenName: String, properties: Map<String, String>){
        trackEvents("custom_screen_view", screenName, screenName, "screen_view", properties)
    }

    /**
     * The id parameter has no default but comes after eventType, so a caller that leaves out
     * eventType must pass id and the later arguments by name.
     */
    fun trackEvents(
        eventType: String = FirebaseAnalytics.Event.SELECT_CONTENT,
        id: String?,
        name: String,
        category: String = "general",
        properties: Map<String, String> = HashMap())
    {
        var bundle: Bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text")
        // Caller properties are written after the standard keys, so a key equal to ITEM_ID, for
        // example, replaces that value.
        properties.forEach { (key, value) ->
            bundle.putString(key, value)
        }
        options.fbAnalytics.logEvent(eventType, bundle)
    }

    fun assignUserProperty(name: String, value: String?){
        options.fbAnalytics.setUserProperty(name, value)
    }

    fun assignUserProperties(properties: Map<String, String> = HashMap()){
        properties.forEach { (key, value) ->
            assignUserProperty(key, value)
        }
    }

    fun setAnalyticsUserId(userId: String?){
        options.fbAnalytics.setUserId(userId)
    }
}
