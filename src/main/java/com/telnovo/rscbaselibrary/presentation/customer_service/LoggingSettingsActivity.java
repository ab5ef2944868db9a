/*
 * Settings screen that edits the email, the test group and the five per-level analytics flags kept
 * in RscBasePreferences. onCreate fills the views from stored values. The preset buttons change
 * only what is on screen, and nothing is written until Save, which stores all seven values
 * together. Cancel and Save both close with a right-push transition, the reverse of the left push
 * CustomerServiceActivity uses to open this screen.
 */
package com.telnovo.rscbaselibrary.presentation.customer_service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telnovo.rscbaselibrary.R;
import com.telnovo.rscbaselibrary.application.RscDependencyFactory;
import com.telnovo.rscbaselibrary.data.preferences.RscBasePreferences;

public class LoggingSettingsActivity extends Activity
{
    private RscBasePreferences prefs;
    private EditText editUserEmail;
    private EditText editTestGroup;
    private CheckBox checkUI;
    private CheckBox checkDebug;
    private CheckBox checkInfo;
    private CheckBox checkWarning;
    private CheckBox checkError;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before setContentView, so the inflated views take the theme's attributes.
        this.setTheme(R.style.ColoredHandleTheme);

        setContentView(R.layout.activity_logging_settings);

        prefs = RscDependencyFactory.makeRscBasePreferences();

        editUserEmail = findViewById(R.id.user_email);
        editTestGroup = findViewById(R.id.test_group);
        checkUI = findViewById(R.id.checkboxUI);
        checkDebug = findViewById(R.id.checkboxDebug);
        checkInfo = findViewById(R.id.checkboxInfo);
        checkWarning = findViewById(R.id.checkboxWarning);
        checkError = findViewById(R.id.checkboxError);

        // Must come after every findViewById, since it writes into those views.
        setControlsFromPrefs();
    }

    private void setControlsFromPrefs()
    {
        editUserEmail.setText(prefs.getUserEmail());
        editTestGroup.setText(prefs.getTestGroup());

        // Unset flags show their fallbacks, so on a first visit only the Error box is checked.
        checkUI.setChecked(prefs.getLogUIEventsToAnalytics());
        checkDebug.setChecked(prefs.getLogDebugEventsToAnalytics());
        checkInfo.setChecked(prefs.getLogInfoEventsToAnalytics());
        checkWarning.setChecked(prefs.getLogWarningEventsToAnalytics());
        checkError.setChecked(prefs.getLogErrorEventsToAnalytics());
    }

    public void onClickCancel(View view)
    {
        finishActivity();
    }

    public void onClickSave(View view)
    {
        // Stored exactly as typed; an empty field stores an empty string, which the getters return
        // just as they do for an unset key.
        prefs.setUserEmail(editUserEmail.getText().toString());
        prefs.setTestGroup(editTestGroup.getText().toString());

        // All five flags are written, even unchanged ones, so after a Save every flag key exists
        // in storage.
        prefs.setLogUIEventsToAnalytics(checkUI.isChecked());
        prefs.setLogDebugEventsToAnalytics(checkDebug.isChecked());
        prefs.setLogInfoEventsToAnalytics(checkInfo.isChecked());
        prefs.setLogWarningEventsToAnalytics(checkWarning.isChecked());
        prefs.setLogErrorEventsToAnalytics(checkError.isChecked());

        finishActivity();
    }

    /**
     * Changes only the checkboxes; Save must still be pressed to store them.
     */
    public void onClickLogAll(View view)
    {
        checkUI.setChecked(true);
        checkDebug.setChecked(true);
        checkInfo.setChecked(true);
        checkWarning.setChecked(true);
        checkError.setChecked(true);
    }

    public void onClickLogNone(View view)
    {
        checkUI.setChecked(false);
        checkDebug.setChecked(false);
        checkInfo.setChecked(false);
        checkWarning.setChecked(false);
        checkError.setChecked(false);
    }

    /**
     * Leaves the boxes in the same state as the flag fallbacks used when nothing is stored.
     */
    public void onClickLogErrors(View view)
    {
        checkUI.setChecked(false);
        checkDebug.setChecked(false);
        checkInfo.setChecked(false);
        checkWarning.setChecked(false);
        checkError.setChecked(true);
    }

    /**
     * Helper method to close this activity.
     */
    private void finishActivity()
    {
        finish();
        // Called right after finish so the closing uses these animations instead of the default
        // one.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
