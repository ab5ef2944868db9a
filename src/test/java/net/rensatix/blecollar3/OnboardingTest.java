/*
 * Walks through onboarding: the terms and conditions, the welcome screen's connect and bypass
 * paths, the location permission screen and the hand choice. Each test checks the stored
 * preferences and which activity ends up on top. answerPermission plays the system's part by
 * checking the request code and then calling onRequestPermissionsResult directly. Tests that end
 * on main first set the migration alert date to now, so the migration alert does not step in on
 * the way.
 */
package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ScrollView;

import net.rensatix.blecollar3.presentation.device_selection.DeviceListScreen;
import net.rensatix.blecollar3.presentation.intro.SplashScreen;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;
import net.rensatix.blecollar3.presentation.on_boarding.ChooseOrientationScreen;
import net.rensatix.blecollar3.presentation.on_boarding.LocationPermissionScreen;
import net.rensatix.blecollar3.presentation.on_boarding.OnBoardingWelcomeScreen;
import net.rensatix.blecollar3.presentation.on_boarding.TermsAndConditionsScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

public class OnboardingTest extends AppTestBase {

    @Test
    public void agreeingToTheTermsStoresItAndOpensTheWelcome() {
        host.launch(TermsAndConditionsScreen.class);
        // Agree stores the acceptance and moves on to the welcome screen.
        tap(R.string.agree);

        assertTrue(prefs().getIsAgreedToTermsAndConditions());
        top(OnBoardingWelcomeScreen.class);
    }

    @Test
    public void cancellingTheTermsLeavesTheAppUnagreed() {
        host.launch(SplashScreen.class);
        // After 1000 ms a fresh install reaches the terms from the splash screen; cancel then
        // closes the app with nothing stored.
        host.advance(1000);
        tap(R.string.word_cancel);

        assertNull(host.top());
        assertFalse(prefs().getIsAgreedToTermsAndConditions());
    }

    @Test
    public void scrollingTheTermsToTheirEndIsLogged() {
        host.launch(TermsAndConditionsScreen.class);
        ScrollView terms = host.top().findViewById(R.id.tac_scroll_view);

        // A 1 px scroll is not the bottom; scrolling far past the content is clamped by ScrollView
        // to the end, which logs the line.
        terms.scrollTo(0, 1);
        assertFalse(reachedBottomLogged());
        terms.scrollTo(0, 100000);
        assertTrue(reachedBottomLogged());
    }

    private static boolean reachedBottomLogged() {
        // Exact match on the message under the screen's own log tag.
        return ShadowLog.getLogsForTag("TermsAndConditionsScreen").stream().anyMatch(log -> log.msg.equals("Scroll Reached Bottom"));
    }

    @Test
    public void connectWithLocationPermissionOpensTheDeviceList() {
        grantLocation();
        host.launch(OnBoardingWelcomeScreen.class);
        tap(R.string.connect);
        top(DeviceListScreen.class);
    }

    @Test
    public void connectWithoutPermissionAsksForItThenOpensTheDeviceList() {
        host.launch(OnBoardingWelcomeScreen.class);
        tap(R.string.connect);
        top(LocationPermissionScreen.class);

        // Granting the permission lets the flow go on to the device list.
        answerPermission(true);
        top(DeviceListScreen.class);
    }

    @Test
    public void deniedOrDisagreedPermissionClosesWithoutAResult() {
        host.launch(OnBoardingWelcomeScreen.class);
        tap(R.string.connect);
        // A denied answer closes the permission screen, and onboarding continues at orientation.
        answerPermission(false);
        top(ChooseOrientationScreen.class);

        host.launch(LocationPermissionScreen.class);
        // Disagree on a directly launched permission screen also leaves orientation on top.
        tap(R.string.disagree);
        assertEquals(ChooseOrientationScreen.class, host.top().getClass());
    }

    /** Agree asks the system; the system's answer comes back to the screen. */
    private void answerPermission(boolean grant) {
        // The request code shows that Agree asked the system; granting in the shadow app before
        // the callback keeps later permission checks in line with the answer, and settle lets the
        // screen act on it.
        LocationPermissionScreen screen = top(LocationPermissionScreen.class);
        tap(R.string.agree);
        assertEquals(LocationPermissionScreen.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        if (grant)
            grantLocation();
        screen.onRequestPermissionsResult(LocationPermissionScreen.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.settle();
    }

    @Test
    public void backFromTheDeviceListGoesOnToOrientationOnTheFirstRunElseToMain() {
        // A date of now keeps the migration alert from appearing when main is reached.
        prefs().setLastShownMigrationAlert(new Date());
        grantLocation();
        host.launch(OnBoardingWelcomeScreen.class);
        tap(R.string.connect);
        // On the first run, back from the device list leads to orientation.
        tap(R.string.word_back);
        top(ChooseOrientationScreen.class);

        // Once the run counter has been raised, the same back press leads to main instead.
        prefs().incrementNumberOfTimesRun();
        host.launch(OnBoardingWelcomeScreen.class);
        tap(R.string.connect);
        tap(R.string.word_back);
        top(MainTabbedScreen.class);
    }

    @Test
    public void bypassMarksTheCollarInstalledAndOpensMain() {
        prefs().setLastShownMigrationAlert(new Date());
        host.launch(OnBoardingWelcomeScreen.class);
        tap(R.string.bypass);

        // Bypass sets the first-time-install-collar flag before opening main.
        assertTrue(prefs().isFirstTimeInstallCollar());
        top(MainTabbedScreen.class);
    }

    @Test
    public void choosingAHandStoresItThenOpensMain() {
        prefs().setLastShownMigrationAlert(new Date());
        host.launch(ChooseOrientationScreen.class);
        tap(R.string.left_handed);

        assertFalse(prefs().getIsRightHanded());
        Activity main = top(MainTabbedScreen.class);
        // Main is open and not finishing after the hand is chosen.
        assertFalse(main.isFinishing());
    }
}
