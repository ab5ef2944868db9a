/*
 * Drives the customer-service and logging-settings screens through the host and checks what the
 * settings form persists in RscBasePreferences. The first test moves between the screens with a
 * long press, cancel and close. The second fills the form, uses the preset buttons, then saves or
 * cancels, and reads the values back through a preferences object from the dependency factory.
 * boxes() turns the five checkbox states into one string, so a whole form state is compared in a
 * single assertion.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.telnovo.rscbaselibrary.application.RscDependencyFactory;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;
import com.telnovo.rscbaselibrary.presentation.customer_service.CustomerServiceActivity;
import com.telnovo.rscbaselibrary.presentation.customer_service.LoggingSettingsActivity;

import org.junit.Test;

public class CustomerServiceTest extends AppTestBase {
    /**
     * boxes() reports states in this order, so each expected string reads UI, debug, info,
     * warning, error from left to right.
     */
    private static final int[] BOXES = {R.id.checkboxUI, R.id.checkboxDebug, R.id.checkboxInfo, R.id.checkboxWarning, R.id.checkboxError};

    @Test
    public void closeClosesAndALongPressOpensTheLoggingSettings() {
        host.launch(CustomerServiceActivity.class);
        // A long press on the close button, not a plain tap, is what opens the logging settings;
        // settle lets that activity start before the check.
        host.top().findViewById(R.id.button_close).performLongClick();
        host.settle();
        top(LoggingSettingsActivity.class);

        tap(R.string.word_cancel);
        top(CustomerServiceActivity.class);
        tap(R.string.close);
        // Close finishes the customer-service screen, so no activity is left on top.
        assertNull(host.top());
    }

    @Test
    public void loggingSettingsSaveStoresTheFormAndCancelDiscardsIt() {
        host.launch(LoggingSettingsActivity.class);
        // A fresh form starts with only the last box, error, ticked.
        assertEquals("[false, false, false, false, true]", boxes());

        ((EditText) host.top().findViewById(R.id.user_email)).setText("trainer@example.com");
        ((EditText) host.top().findViewById(R.id.test_group)).setText("beta");
        tap(R.string.log_all);
        assertEquals("[true, true, true, true, true]", boxes());
        tap(R.string.save);
        // Save stores the form and also finishes the settings screen.
        assertNull(host.top());

        // The values are read back through the factory rather than from the form, so these checks
        // show they were persisted.
        RscBasePreferences prefs = RscDependencyFactory.makeRscBasePreferences();
        assertEquals("trainer@example.com", prefs.getUserEmail());
        assertEquals("beta", prefs.getTestGroup());
        assertTrue(prefs.getLogUIEventsToAnalytics() && prefs.getLogDebugEventsToAnalytics() && prefs.getLogInfoEventsToAnalytics()
                && prefs.getLogWarningEventsToAnalytics() && prefs.getLogErrorEventsToAnalytics());

        host.launch(LoggingSettingsActivity.class);
        assertEquals("trainer@example.com", ((EditText) host.top().findViewById(R.id.user_email)).getText().toString());
        tap(R.string.log_none);
        assertEquals("[false, false, false, false, false]", boxes());
        // Cancel discards the log-none choice, so the debug flag saved earlier is still true.
        tap(R.string.word_cancel);
        assertTrue(prefs.getLogDebugEventsToAnalytics());

        host.launch(LoggingSettingsActivity.class);
        // Log errors leaves only the error box ticked, and save stores exactly that.
        tap(R.string.log_errors);
        tap(R.string.save);
        assertFalse(prefs.getLogUIEventsToAnalytics() || prefs.getLogDebugEventsToAnalytics() || prefs.getLogInfoEventsToAnalytics()
                || prefs.getLogWarningEventsToAnalytics());
        assertTrue(prefs.getLogErrorEventsToAnalytics());
    }

    /**
     * Builds a string such as [false, false, false, false, true]: while the builder is empty the
     * first append adds the opening bracket, and each later append adds a comma separator.
     */
    private String boxes() {
        StringBuilder checked = new StringBuilder();
        for (int box : BOXES)
            checked.append(checked.length() == 0 ? "[" : ", ").append(((CheckBox) host.top().findViewById(box)).isChecked());
        return checked.append("]").toString();
    }
}
