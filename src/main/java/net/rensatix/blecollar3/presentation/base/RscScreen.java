/*
 * Base Activity for the app's screens: onCreate takes preferences, analytics, logger, navigator
 * and collar commander from DependencyFactory and keeps the screen on. onPause disconnects a
 * connected collar, with forced reconnection cleared, when the display is off. It also pauses the
 * analytics session that onResume resumes. Subclasses also get the runtime class name through
 * getScreenClass and a fine-location permission check.
 */
package net.rensatix.blecollar3.presentation.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.telnovo.rscbaselibrary.data.analytics.Analytics;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.utility.Navigator;

public class RscScreen extends Activity {

    //region injectors

    protected Preferences preferences;
    protected Analytics analytics;
    protected MobileLogger mobileLogger;
    protected Navigator navigator;
    /**
     * Private, unlike the other injected fields, so subclasses cannot reach the commander
     * directly; only this class's onPause uses it.
     */
    private CollarCommander collarCommander;

    public void inject_preferences(Preferences preferences){
        this.preferences = preferences;
    }
    public void inject_analytics(Analytics analytics) {
        this.analytics = analytics;
    }
    public void inject_mobileLogger(MobileLogger mobileLogger) {
        this.mobileLogger = mobileLogger;
    }
    public void inject_navigator(Navigator navigator) { this.navigator = navigator; }
    public void inject_collarCommander(CollarCommander collarCommander){this.collarCommander = collarCommander;}

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // Injection happens right after super.onCreate, and any value passed to an inject method
        // before this point is overwritten.
        inject_preferences(DependencyFactory.makePreferences());
        inject_analytics(DependencyFactory.makeAnalytics());
        inject_mobileLogger(DependencyFactory.makeMobileLogger());
        inject_navigator(DependencyFactory.makeNavigator());
        inject_collarCommander(DependencyFactory.makeCollarCommander());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mobileLogger and analytics are used here without null checks, relying on onCreate having
        // run first.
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

        // Runs on every pause whether or not the screen is off, balanced by resumeSession in
        // onResume.
        analytics.pauseSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.resumeSession();
    }

    protected String getScreenClass() {
        // Gives the simple name of the runtime subclass, so an instance of RscNoBackScreen returns
        // "RscNoBackScreen", not "RscScreen".
        return getClass().getSimpleName();
    }

    public boolean checkLocationPermission(){
        // Checks only ACCESS_FINE_LOCATION, so a grant of coarse location alone returns false. It
        // does not request the permission.
        return ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


}
