/*
 * Base FragmentActivity that, in onCreate, takes preferences, analytics, logger, navigator and
 * collar commander from DependencyFactory and keeps the screen on. On pause it checks whether the
 * display is off. If it is, it logs the lock and disconnects a connected collar with forced
 * reconnection turned off. It also pauses the analytics session, which onResume resumes. It
 * mirrors RscScreen for fragment-hosting activities, except that collarCommander is protected
 * here.
 */
package net.rensatix.blecollar3.presentation.base;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.telnovo.rscbaselibrary.data.analytics.Analytics;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.utility.Navigator;

public class RscFragmentScreen extends FragmentActivity {
    protected Preferences preferences;
    protected Analytics analytics;
    protected MobileLogger mobileLogger;
    protected Navigator navigator;
    protected CollarCommander collarCommander;

    public void inject_preferences(Preferences preferences){
        this.preferences = preferences;
    }
    public void inject_analytics(Analytics analytics) {
        this.analytics = analytics;
    }
    public void inject_mobileEventLogger(MobileLogger mobileLogger) {
        this.mobileLogger = mobileLogger;
    }
    public void inject_navigator(Navigator navigator) { this.navigator = navigator; }
    /**
     * Each inject method is public so a caller can replace a dependency, but onCreate overwrites
     * all five with factory objects.
     */
    public void inject_collarCommander(CollarCommander collarCommander) { this.collarCommander = collarCommander; }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        inject_preferences(DependencyFactory.makePreferences());
        inject_analytics(DependencyFactory.makeAnalytics());
        inject_mobileEventLogger(DependencyFactory.makeMobileLogger());
        inject_navigator(DependencyFactory.makeNavigator());
        inject_collarCommander(DependencyFactory.makeCollarCommander());
        // Keeps the display from timing out while this window is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause. mobileLogger and analytics are used without null checks,
        // relying on onCreate having injected them.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()){
            // the screen is "off" aka the device is being locked
            // ensure the collar is disconnected
            mobileLogger.logInfoEvent(this,"Device being locked");
            if (collarCommander != null && collarCommander.isConnected()) {
                // The link stays down while the screen is off, with no reconnection.
                collarCommander.forceReconnection = false;
                collarCommander.disconnect();
            }
        }

        // Called on every pause, with the screen on or off, and paired with resumeSession in
        // onResume.
        analytics.pauseSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.resumeSession();
    }

}
