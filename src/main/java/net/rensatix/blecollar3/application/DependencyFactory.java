/*
 * Builds and caches the app's shared services. Each make method creates its object on the first
 * call, stores it in a static field, and returns that same instance on later calls. The collar
 * commander is assembled from the BLE commander, the preferences and the logger, so requesting it
 * also creates whichever of those are not yet built. Creating the logger is left to the base
 * factory.
 */
package net.rensatix.blecollar3.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnovo.rscbaselibrary.application.RscDependencyFactory;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;
import com.telnovo.rscbaselibrary.data.preferences.PreferencesDataAccessor;
import com.teldalix.ble.BleCommander;
import com.teldalix.ble.BleDependencyFactory;
import com.teldalix.ble.BleScanner;

import net.rensatix.blecollar3.domain.ble.CollarCommander;
import net.rensatix.blecollar3.domain.ble.SmartTrainerValues;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.utility.Navigator;

public class DependencyFactory extends RscDependencyFactory
{
    private static CollarCommander collarCommander;
    private static Preferences preferences;
    private static Navigator navigator;
    private static BleScanner bleScanner;
    private static BleCommander bleCommander;

    /**
     * Delegates every call to the base factory; this class caches no logger of its own.
     */
    public static MobileLogger makeMobileLogger()
    {
        return RscDependencyFactory.makeMobileLogger();
    }

    /**
     * Only on the first call, wraps the default shared preferences of the context from
     * ThisApplication.getAppContext in a data accessor.
     */
    public static Preferences makePreferences()
    {
        if (preferences == null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(ThisApplication.getAppContext());
            PreferencesDataAccessor preferencesDataAccessor = new PreferencesDataAccessor(sharedPreferences);
            preferences = new Preferences(preferencesDataAccessor);
        }

        return preferences;
    }

    public static Navigator makeNavigator()
    {
        if (navigator == null) {
            navigator = new Navigator(makeMobileLogger());
        }

        return navigator;
    }

    public static BleScanner makeBleScanner()
    {
        if (bleScanner == null) {
            // The scanner is configured once with SmartTrainerValues.DEVICE_NAME; later calls
            // return it unchanged.
            bleScanner = BleDependencyFactory.makeBleScanner(SmartTrainerValues.DEVICE_NAME);
        }
        return bleScanner;
    }

    public static BleCommander makeBleCommander()
    {
        if (bleCommander == null) {
            bleCommander = BleDependencyFactory.makeBleCommander();
        }
        return bleCommander;
    }

    public static CollarCommander makeCollarCommander()
    {
        if (collarCommander == null) {
            // Reuses the cached commander and preferences, so it shares those instances with every
            // other caller of this factory.
            collarCommander = new CollarCommander(
                    makeBleCommander(),
                    makePreferences(),
                    makeMobileLogger()
            );
        }
        return collarCommander;
    }
}
