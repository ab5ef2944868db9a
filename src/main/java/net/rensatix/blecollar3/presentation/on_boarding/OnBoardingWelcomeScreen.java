/*
 * The welcome step, which either starts connecting a collar or skips it. Connect opens the device
 * list when location permission is already held; otherwise it opens the permission screen first.
 * The outcome of the launched screen arrives in onActivityResult, which routes onward. Bypass
 * records the first-time collar preference and goes straight to the main activity.
 */
package net.rensatix.blecollar3.presentation.on_boarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscNoBackScreen;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class OnBoardingWelcomeScreen extends RscNoBackScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileLogger.logDebugEvent(this, "onCreate");
        setContentView(R.layout.activity_on_boarding_welcome_screen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mobileLogger.logDebugEvent(this, "onActivityResult");
        // Code 3 means the permission screen reported a grant, so the device list opens and this
        // screen stays. Any other result continues into the app: the orientation choice when the
        // run count is 1, otherwise the main activity. In both of those cases this screen then
        // finishes.
        if (resultCode == 3) {
            navigator.launchDeviceList(this, 1);
        } else {
    		if (preferences.getNumberOfTimesRun() == 1) {
				navigator.launchChooseOrientationScreen(this);
			} else {
				navigator.launchMainActivity(this);
			}

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		SDTAnalytics.getInstance().trackScreen("onboarding_connect_collar");
    }

    public void onClick_Connect(View view) {
        // Without location permission, the permission screen is shown instead, and its result is
        // handled in onActivityResult.
        if (checkLocationPermission()) {
            mobileLogger.logUIEvent(this, "Connect Button Clicked");
            SDTAnalytics.getInstance().trackEvents("ob_welcome_screen_connect_clciked", "Onboarding -> Connect -> Clicked", "onboarding");
            navigator.launchDeviceList(this, 1);
        } else {
            // location permission
            navigator.launchLocationPermission(this, 1);
        }

    }

    public void onClick_Bypass(View view) {
        mobileLogger.logUIEvent(this, "Bypass Button Clicked");
        SDTAnalytics.getInstance().trackEvents("ob_welcome_screen_bypass_clicked", "Onboarding -> ByPass -> Clicked", "onboarding");

        // The preference is saved before leaving, so the main activity starts with it already set.
        preferences.assignFirstTimeInstallCollar();

        navigator.launchMainActivity(this);
        finish();
    }
}
