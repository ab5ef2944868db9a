/*
 * Startup screen that lowers the stored rate-app run count, saves the migration-alert flag from
 * the launching intent, and opens the next screen after a one-second delay. The next screen is
 * chosen from preferences read when the delay ends, not at creation: terms and conditions if they
 * are not yet agreed, otherwise the onboarding welcome screen or the main activity.
 */
package net.rensatix.blecollar3.presentation.intro;

import android.os.Bundle;
import android.os.Handler;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscNoBackScreen;

public class SplashScreen extends RscNoBackScreen {

    private static final String EXTRA_FORCE_MIGRATION_ALERT = "extra_force_migration_alert";
    private static final int LAUNCH_DELAY_MILLISECONDS = 1000;

    // DEVELOPER USE ONLY:
    // SET ALWAYS_SHOW_ONBOARDING = TRUE TO DISPLAY THE ONBOARDING SCREENS EVERY TIME:
    private static final boolean ALWAYS_SHOW_ONBOARDING = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mobileLogger.logDebugEvent(this, "onCreate");

        // Runs each time onCreate runs, so every creation of this screen lowers the count by one.
        decrementRateAppCount();
        checkIntent();
        launchNextScreenAfterDelay();
    }

    // pass flag through incoming intent, then save it to preferences
    private void checkIntent() {
        // A missing extra reads as false, so a launch without the flag overwrites any earlier
        // saved value with false.
        Boolean forceMigrationAlert = getIntent().getBooleanExtra(EXTRA_FORCE_MIGRATION_ALERT, false);
        preferences.setForceShownMigrationAlert(forceMigrationAlert);
    }

    private void decrementRateAppCount() {
        int rateAppRunCount = preferences.getRateAppRunCount();
        // Clamped at zero: a stored 0 stays 0, and a stored 3 becomes 2.
        preferences.setRateAppRunCount(Math.max(0,rateAppRunCount - 1));
    }

    private void launchNextScreenAfterDelay() {
        // The Handler binds to the looper of the thread calling onCreate, which is the main
        // thread. The delayed task therefore already runs there, and runOnUiThread executes its
        // body at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (preferences.getIsAgreedToTermsAndConditions()) {
                            // Onboarding is shown when the developer flag is set or when
                            // isFirstTimeInstallCollar returns false; only a true result with the
                            // flag off goes straight to the main activity.
                            if ((ALWAYS_SHOW_ONBOARDING) || (!preferences.isFirstTimeInstallCollar())){
                                launchOnBoardingWelcomeScreen();
                            } else {
                                launchMainActivity();
                            }
                        } else {
                            launchTermsAndConditions();
                        }
                    }
                });
            }
        }, LAUNCH_DELAY_MILLISECONDS);
    }

    public void launchOnBoardingWelcomeScreen() {
        navigator.launchOnBoardingWelcomeScreen(this);
    }

    public void launchMainActivity() {
        navigator.launchMainActivity(this);
    }

    public void launchTermsAndConditions() {
        navigator.launchTermsAndConditions(this);
    }
}
