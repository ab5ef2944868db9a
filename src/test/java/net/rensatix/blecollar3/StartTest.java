package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import net.rensatix.blecollar3.presentation.intro.SplashScreen;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;
import net.rensatix.blecollar3.presentation.on_boarding.OnBoardingWelcomeScreen;
import net.rensatix.blecollar3.presentation.on_boarding.TermsAndConditionsScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInCollar;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsTheTermsAfterOneSecondAndCountsDownTheRateApp() {
        host.launch(SplashScreen.class);
        // At 900 ms the splash is still in front; the handover happens by the 1000 ms mark.
        host.advance(900);
        top(SplashScreen.class);

        host.advance(100);
        top(TermsAndConditionsScreen.class);
        // A first run leaves the rate-app run count at 5.
        assertEquals(5, prefs().getRateAppRunCount());
    }

    @Test
    public void theFirstRunEndsOnTheRemoteTabWithTheCollarConnectedAndItsBattery() {
        bluetoothOn();
        grantLocation();
        // The collar must be powered on before launch so that the scan started by Connect finds
        // it. Its battery level of 88 is checked at the end.
        StandInCollar.powerOn(COLLAR_ADDRESS, SERIAL).setBatteryLevel(88);
        host.launch(SplashScreen.class);
        host.advance(1000);
        tap(R.string.agree);
        tap(R.string.connect);
        host.advance(5000);
        ((ListView) host.top().findViewById(R.id.content_devices_found)).getChildAt(0).performClick();
        host.settle();
        tap(R.string.use);
        tap(R.string.right_handed);
        tap(R.string.migration_remind_later);

        MainTabbedScreen main = top(MainTabbedScreen.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
        // A level of 88 is drawn with the battery_75 image.
        assertEquals(R.drawable.battery_75, shadowOf(main.findViewById(R.id.battery_indicator).getBackground()).getCreatedFromResId());
    }

    @Test
    public void agreedTermsOpenTheWelcomeUntilACollarIsInstalled() {
        prefs().setIsAgreedToTermsAndConditions(true);
        host.launch(SplashScreen.class);
        host.advance(1000);
        // With the terms agreed but no collar installed, the splash goes to the welcome screen
        // instead of the main screen.
        top(OnBoardingWelcomeScreen.class);
    }

    @Test
    public void agreedTermsWithACollarInstalledOpenTheMainScreen() {
        returningUser();
        // The count is set to 0 before launch, so the final assertion shows that this start did
        // not change it.
        prefs().setRateAppRunCount(0);
        host.launch(SplashScreen.class);
        host.advance(1000);
        top(MainTabbedScreen.class);
        assertEquals(0, prefs().getRateAppRunCount());
    }

    @Test
    public void everyStartCountsARunUnderTheSameInstallUuid() {
        // The base has already created the application once, so the run count starts at 1 and an
        // install UUID already exists.
        assertEquals(1, prefs().getNumberOfTimesRun());
        String uuid = prefs().getInstallUuid();
        assertFalse(uuid.isEmpty());

        // A second onCreate adds a run but keeps the same UUID.
        app().onCreate();
        assertEquals(2, prefs().getNumberOfTimesRun());
        assertEquals(uuid, prefs().getInstallUuid());
    }

    @Test
    public void crashHandlerLogsTheExceptionThenHandsItToThePreviousHandler() {
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler must be installed before onCreate so the application's crash
        // handler finds it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        app().onCreate();

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The same exception object is passed on exactly once, after being logged under the
        // FreshApplication tag.
        assertEquals(List.of(crash), handedOn);
        assertTrue(ShadowLog.getLogsForTag("FreshApplication").stream()
                .anyMatch(log -> log.msg.equals("handleUncaughtException: boom")));
    }
}
