/*
 * Shows the terms text inside an observable scroll view and records the user's acceptance.
 * onCreate registers the screen as the scroll listener, so every scroll reaches onScrollChanged,
 * which logs once the end of the text is exactly in view. Agree stores the agreed flag and opens
 * the onboarding welcome screen. Cancel just finishes.
 */
package net.rensatix.blecollar3.presentation.on_boarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscNoBackScreen;
import net.rensatix.blecollar3.presentation.observable_scroll_view.ObservableScrollView;
import net.rensatix.blecollar3.presentation.observable_scroll_view.ScrollViewListener;
import net.rensatix.blecollar3.presentation.utility.DialogHelper;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class TermsAndConditionsScreen extends RscNoBackScreen implements ScrollViewListener {

    private static final String ME_TAG = "TC";
    private TextView tvTACText;
    private ObservableScrollView svTAC;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions_screen);

        tvTACText = findViewById(R.id.tac_text);
        svTAC = findViewById(R.id.tac_scroll_view);
        // From here on, every scroll of svTAC calls onScrollChanged on this screen.
        svTAC.setScrollViewListener(this);

    }

    public void onClick_Agree(View view) {
        mobileLogger.logUIEvent(this, "Agree Button Clicked");
	    // The agreement flag is written before the welcome screen is launched.
	    preferences.setIsAgreedToTermsAndConditions(true);
        navigator.launchOnBoardingWelcomeScreen(this);
    }

    public void onClick_Cancel(View view) {
        mobileLogger.logUIEvent(this, "Cancel Button Clicked");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
		SDTAnalytics.getInstance().trackScreen("onboarding_terms_conditions");
    }

    /**
     * Builds a light-themed dialog whose only button cancels it, and shows it through DialogHelper
     * rather than calling show() on the dialog.
     */
    private void showScrollToBottomDialog() {
        mobileLogger.logDebugEvent(this, "showScrollToBottomDialog");
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setTitle(R.string.tac_scroll_dialog_title);
        alertDialogBuilder.setMessage(R.string.tac_scroll_dialog_text);
        alertDialogBuilder.setPositiveButton(getString(R.string.word_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        DialogHelper.getInstance().show(this, alertDialog);

    }

    @Override
    public void onScrollChanged(ObservableScrollView m_scrollView, int x, int y, int old_x, int old_y) {
        // The bottom of the last child minus the visible bottom (view height plus scroll offset)
        // is the distance still left to scroll. For example, a child ending at 2000 px in an 800
        // px view reaches 0 at scrollY 1200. Only an exact 0 is logged, and the check needs the
        // view to have at least one child.
        if ((svTAC.getChildAt(svTAC.getChildCount() - 1).getBottom() - (svTAC.getHeight() + svTAC.getScrollY())) == 0) {
            mobileLogger.logInfoEvent(getScreenClass(), "Scroll Reached Bottom");
        }
    }
}
