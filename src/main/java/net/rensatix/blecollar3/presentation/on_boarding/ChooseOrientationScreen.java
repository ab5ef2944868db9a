/*
 * An onboarding step that asks which hand the user prefers, stores the answer as the right-handed
 * preference, then opens the main activity. Both click handlers follow the same order: log the
 * click, save the preference, navigate.
 */
package net.rensatix.blecollar3.presentation.on_boarding;

import android.os.Bundle;
import android.view.View;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscNoBackScreen;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class ChooseOrientationScreen extends RscNoBackScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_run_choose_orientation);
        mobileLogger.logDebugEvent(this, "onCreate");
    }

    /**
     * The preference is written before navigation, so it is already saved when the main activity
     * is launched.
     */
    public void onClick_LeftHanded(View view) {
        mobileLogger.logUIEvent(this, "Left Handed Button Clicked");

        setupPreferences(false);
        navigator.launchMainActivity(this);
    }

    public void onClick_RightHanded(View view) {
        mobileLogger.logUIEvent(this, "Right Handed Button Clicked");
        setupPreferences(true);
        navigator.launchMainActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
		SDTAnalytics.getInstance().trackScreen("onboarding_orientation");
    }

    /**
     * The one place the handedness choice is saved; true means right-handed and false means
     * left-handed.
     */
    private void setupPreferences(boolean isRightHanded) {
        preferences.setIsRightHanded(isRightHanded);
    }
}
