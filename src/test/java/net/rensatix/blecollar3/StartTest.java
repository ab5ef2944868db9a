package net.rensatix.blecollar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.rensatix.blecollar3.presentation.intro.SplashScreen;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;
import net.rensatix.blecollar3.presentation.on_boarding.OnBoardingWelcomeScreen;
import net.rensatix.blecollar3.presentation.on_boarding.TermsAndConditionsScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsTheTermsAfterOneSecondAndCountsDownTheRateApp() {
        host.launch(SplashScreen.class);
        host.advance(900);
        top(SplashScreen.class);

        host.advance(100);
        top(TermsAndConditionsScreen.class);
        assertEquals(5, prefs().getRateAppRunCount());
    }

    @Test
    public void agreedTermsOpenTheWelcomeUntilACollarIsInstalled() {
        prefs().setIsAgreedToTermsAndConditions(true);
        host.launch(SplashScreen.class);
        host.advance(1000);
        top(OnBoardingWelcomeScreen.class);
    }

    @Test
    public void agreedTermsWithACollarInstalledOpenTheMainScreen() {
        returningUser();
        prefs().setRateAppRunCount(0);
        host.launch(SplashScreen.class);
        host.advance(1000);
        top(MainTabbedScreen.class);
        assertEquals(0, prefs().getRateAppRunCount());
    }

    @Test
    public void everyStartCountsARunUnderTheSameInstallUuid() {
        assertEquals(1, prefs().getNumberOfTimesRun());
        String uuid = prefs().getInstallUuid();
        assertFalse(uuid.isEmpty());

        app().onCreate();
        assertEquals(2, prefs().getNumberOfTimesRun());
        assertEquals(uuid, prefs().getInstallUuid());
    }

    @Test
    public void crashHandlerLogsTheExceptionThenHandsItToThePreviousHandler() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        app().onCreate();

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(List.of(crash), handedOn);
        assertTrue(ShadowLog.getLogsForTag("FreshApplication").stream()
                .anyMatch(log -> log.msg.equals("handleUncaughtException: boom")));
    }
}
