/*
 * Base for the Robolectric tests. FreshApplication clears the static singletons before the app
 * starts, and AndroidHost runs the activity stack and reports each opened activity into opened.
 * The helpers set preferences, Bluetooth and permission state, or find and press views by their
 * label.
 */
package net.rensatix.blecollar3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.application.ThisApplication;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

import com.telnovo.rscbaselibrary.application.RscDependencyFactory;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.AndroidHost;
import standin.CollarGattShadow;

/** Runs the app under Robolectric with the stand-in collar's GATT shadow and an activity stack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.FreshApplication.class, shadows = CollarGattShadow.class)
public abstract class AppTestBase {
    /**
     * Address and serial that the tests power collars on with and expect back in preferences.
     */
    public static final String COLLAR_ADDRESS = "C0:11:A2:00:00:42";
    public static final String SERIAL = "RTX-004217AB";

    /** ThisApplication, with the shared instances of an earlier test in this JVM forgotten first. */
    public static class FreshApplication extends ThisApplication {
        @Override
        public void onCreate() {
            // Fields are cleared before super.onCreate. RscBaseApplication then records the new
            // context, and the lazily built logger and analytics that RscDependencyFactory keeps
            // once made are rebuilt for this application instead of holding the previous test's.
            for (Class<?> holder : new Class<?>[]{DependencyFactory.class, RscDependencyFactory.class, SDTAnalytics.class}) {
                for (Field field : holder.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Final fields cannot be set and primitives cannot take null, so only static
                    // reference fields are reset.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        try {
                            field.set(null, null);
                        } catch (IllegalAccessException e) {
                            // field.set throws a checked exception; it is rethrown unchecked so
                            // that a reset which cannot be made stops the application start.
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            super.onCreate();
        }
    }

    /**
     * Filled by the host with one entry per opened activity; tests look for "opened " followed by
     * the class name.
     */
    protected final List<String> opened = new ArrayList<>();
    protected final AndroidHost host = new AndroidHost(opened::add);

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Preferences prefs() {
        return DependencyFactory.makePreferences();
    }

    protected static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Terms agreed, a collar installed and the migration alert just shown: start goes to main. */
    protected static void returningUser() {
        prefs().setIsAgreedToTermsAndConditions(true);
        prefs().setFirstTimeInstallCollar(true);
        // A show time of now keeps MainTabbedScreen's day count at 0, so the migration alert does
        // not open over the screens under test unless forced.
        prefs().setLastShownMigrationAlert(new Date());
    }

    protected void click(int id) {
        // Clicks by id on the top activity, then lets the host settle before the test checks the
        // result.
        host.top().findViewById(id).performClick();
        host.settle();
    }

    /** Clicks the shown view whose text is the string resource, as a user taps a labelled button. */
    protected void tap(int labelId) {
        // The label is resolved through the app's resources, so under a locale qualifier it
        // matches the translated text; when nothing matches, the assertion names the label.
        View view = find(host.top().getWindow().getDecorView(), app().getString(labelId));
        org.junit.Assert.assertNotNull("no view labelled " + app().getString(labelId), view);
        view.performClick();
        host.settle();
    }

    protected boolean showsText(int labelId) {
        return find(host.top().getWindow().getDecorView(), app().getString(labelId)) != null;
    }

    private static View find(View view, String label) {
        // Searches depth-first. A view that is not shown ends its whole branch, so labels in
        // hidden tabs or layouts never match; the first TextView whose text equals the label
        // exactly is returned, and Buttons count because Button extends TextView.
        if (!view.isShown())
            return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T top(Class<T> expected) {
        // The activity's class must equal expected exactly; a subclass fails the assertion before
        // the cast.
        Activity top = host.top();
        org.junit.Assert.assertEquals(expected, top.getClass());
        return (T) top;
    }
}
