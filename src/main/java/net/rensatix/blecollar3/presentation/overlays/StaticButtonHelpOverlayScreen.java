/*
 * A help overlay about the static button, drawn over a blurred background set by BlurBehind after
 * the layout is inflated. The OK button closes it through the navigator.
 */
package net.rensatix.blecollar3.presentation.overlays;

import android.os.Bundle;
import android.view.View;

import com.faradaj.blurbehind.BlurBehind;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscScreen;

public class StaticButtonHelpOverlayScreen extends RscScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_button_help_overlay);
        mobileLogger.logDebugEvent(this, "onCreate");

        BlurBehind.getInstance().setBackground(this);
    }

    /**
     * Closes through navigator.finishOverlayActivity rather than calling finish() directly.
     */
    public void onClick_Ok(View view) {
        mobileLogger.logUIEvent(this, "Ok Button Clicked");
        navigator.finishOverlayActivity(this);
    }
}
