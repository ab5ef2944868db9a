/*
 * Checks through Robolectric's captured log two things. First, that MobileLogger writes each level
 * under its source tag and, once a screen pauses, submits to analytics as the preferences say.
 * Second, that SDTAnalytics sends screens, collar events and the selected collar's user properties
 * to Firebase. Both tests read the lines logged under the MobileAnalytics and FirebaseAnalytics
 * tags.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.presentation.on_boarding.TermsAndConditionsScreen;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class AnalyticsTest extends AppTestBase {

    /**
     * Returns the messages logged under the tag, in the order they were written.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void everyLevelGoesToTheLogAndToAnalyticsAsItsPreferenceSaysWhenTheScreenPauses() {
        prefs().setLogDebugEventsToAnalytics(true);
        prefs().setUserEmail("trainer@example.com");
        prefs().setTestGroup("beta");
        MobileLogger logger = DependencyFactory.makeMobileLogger();
        host.launch(TermsAndConditionsScreen.class);
        assertTrue(logged("MobileAnalytics").contains("session resumed"));

        // All three levels reach the log under the source tag, whatever their analytics setting.
        logger.logDebugEvent("Source", "debug line");
        logger.logInfoEvent("Source", "info line");
        logger.logErrorEvent("Source", "error line");
        assertEquals(List.of("debug line", "info line", "error line"), logged("Source"));

        // Tapping Cancel leaves the screen, which pauses the session and submits. Debug events go
        // out with the install UUID, email and test group, error events go out too, and info lines
        // are not submitted.
        tap(R.string.word_cancel);
        List<String> submitted = logged("MobileAnalytics");
        assertTrue(submitted.contains("session paused"));
        String uuid = prefs().getInstallUuid();
        assertTrue(submitted.contains("submitted LogDebug {Source=Source, Description=debug line, UUID=" + uuid
                + ", UserEmail=trainer@example.com, TestGroup=beta} {}"));
        assertTrue(submitted.stream().anyMatch(line -> line.startsWith("submitted LogError {Source=Source, Description=error line")));
        assertTrue(submitted.stream().noneMatch(line -> line.contains("info line")));
    }

    @Test
    public void screensEventsAndTheCollarGoToFirebaseWithTheCollarsProperties() {
        // There is no bluetoothOn call and no link here, so the event reports Bluetooth
        // unavailable and a not-authorized status, while the battery level of 72 set here is read
        // back into it.
        prefs().setSelectedDeviceAddr(COLLAR_ADDRESS);
        prefs().setLastBatteryLevelRead(72);
        SDTAnalytics.getInstance().trackScreen("dashboard_help");
        SDTAnalytics.getInstance().trackCollarEvents("collar-command-tone", "Collar -> Command -> Tone", "collar-command");
        SDTAnalytics.getInstance().assignCollarToAnalytics();

        List<String> firebase = logged("FirebaseAnalytics");
        assertTrue(firebase.contains("collection enabled: true"));
        assertTrue(firebase.stream().anyMatch(line -> line.startsWith("event custom_screen_view") && line.contains("item_id=dashboard_help")));
        String event = firebase.stream().filter(line -> line.startsWith("event collar_activity")).findFirst().get();
        for (String property : new String[]{"item_id=collar-command-tone", "item_name=Collar -> Command -> Tone",
                "item_category=collar-command", "collar=#66d1", "collar_battery_level=72", "collar_current_connection_status=not-authorized",
                "bluetooth_available=no", "collar_ble_class=n/a"})
            assertTrue(property + " in " + event, event.contains(property));
        assertTrue(firebase.contains("user id Collar: #66d1"));
        assertTrue(firebase.contains("user property collar_address=" + COLLAR_ADDRESS));
        assertTrue(firebase.contains("user property collar_orientation=right"));
    }
}
