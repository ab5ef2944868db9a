/*
 * Sizes and places circular buttons and the increment control as percentages of the given width
 * and height, so the layout scales with the screen. Each button method sets a square diameter in
 * the layout params, then sets X and Y so that the button's centre lands on a fixed percentage
 * point, and finally raises the button above its siblings. The button-layout preference decides
 * whether the primary or the secondary button gets the border view, and which of their rows the
 * increment control lines up with.
 */
package net.rensatix.blecollar3.presentation.utility;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.increment_view.IncrementView;

public class ButtonPositioners
{
    static String TAG = "ButtonPositioner";

    private static final int INCREMENT_CONTROL_X_PRIMARY = 12;
    private static final int INCREMENT_CONTROL_X_SECONDARY = 24;
    private static final int TERTIARY_X = 82;
    /**
     * Y values give a row's centre as a percentage of height, and diameters are percentages of
     * width, so buttons stay round.
     */
    private static final int PRIMARY_Y = 62;
    private static final int PRIMARY_DIAMETER = 54;
    private static final int SECONDARY_Y = 22;
    private static final int SECONDARY_DIAMETER = 30;

    private static final int TERTIARY_Y = 37;
    private static final int TERTIARY_DIAMETER = 22;

    /**
     * This value is added straight to a diameter, so it is in pixels rather than a percentage.
     */
    private static final int BUTTON_BORDER = 75;

    /**
     * The button's parent must be a RelativeLayout, since its layout params are cast to that type.
     * For example, with width 1000 and height 2000: diameter 540, radius 270, x 230, y 1240 - 270
     * = 970, so the centre is at (500, 1240).
     */
    public static void positionPrimaryButton( Button button, View border, int width, int height, int buttonLayout )
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        int diameter = width * PRIMARY_DIAMETER / 100;
        layoutParams.width = diameter;
        layoutParams.height = diameter;
        button.setLayoutParams( layoutParams );
        int radius = diameter / 2;
        int x = width / 2 - radius;
        button.setX( x );
        int y = height * PRIMARY_Y / 100 - radius;
        button.setY( y );

        // The static button's border goes around the primary button only when that is static; in
        // other layouts its layout params and position are left untouched here.
        if ( buttonLayout == Preferences.BUTTON_LAYOUT_STATIC )
        {
            RelativeLayout.LayoutParams borderParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
            // With the same numbers: border diameter 615, radius 307, x 193, y 970 + 270 - 307 =
            // 933, which centres the border on the button to within integer rounding.
            diameter += BUTTON_BORDER;
            borderParams.width = diameter;
            borderParams.height = diameter;
            border.setLayoutParams( borderParams );
            radius = diameter / 2;
            border.setX( width / 2 - radius );
            border.setY( y + layoutParams.height / 2 - radius );
        }

        button.bringToFront();
    }

    public static void positionSecondaryButton( Button button, View border, int width, int height, int buttonLayout )
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Width 1000 and height 2000 give diameter 300 at x 350, y 440 - 150 = 290.
        int diameter = width * SECONDARY_DIAMETER / 100;
        layoutParams.width = diameter;
        layoutParams.height = diameter;
        button.setLayoutParams( layoutParams );
        int radius = diameter / 2;
        int x = width / 2 - radius;
        button.setX( x );
        int y = height * SECONDARY_Y / 100 - radius;
        button.setY( y );

        // Here the condition is the reverse of the primary button: the secondary button is static,
        // and the border is sized around it, in every other layout.
        if ( buttonLayout != Preferences.BUTTON_LAYOUT_STATIC )
        {
            RelativeLayout.LayoutParams borderParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
            diameter += BUTTON_BORDER;
            borderParams.width = diameter;
            borderParams.height = diameter;
            border.setLayoutParams( borderParams );
            radius = diameter / 2;
            border.setX( width / 2 - radius );
            border.setY( y + layoutParams.height / 2 - radius );
        }

        button.bringToFront();
    }

    public static void positionTertiaryButton( Button button, int width, int height, boolean rightAlign )
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        int diameter = width * TERTIARY_DIAMETER / 100;
        layoutParams.width = diameter;
        layoutParams.height = diameter;
        button.setLayoutParams( layoutParams );
        int y = height * TERTIARY_Y / 100 - diameter / 2;
        button.setY( y );

        int tertXPercentage;
        // rightAlign puts the centre at 82% of the width, otherwise at 18%; with width 1000, the
        // 220-wide button gets x 710 or 70.
        if ( rightAlign )
            tertXPercentage = TERTIARY_X;
        else
            tertXPercentage = 100 - TERTIARY_X;

        int x = width * tertXPercentage / 100 - diameter / 2;
        button.setX( x );
        button.bringToFront();
    }

    /**
     * Only the background's layout params are cast, so the background must sit in a
     * RelativeLayout; the control is only moved. The background becomes a strip the control's
     * height at the control's y, joining the control to the horizontal middle.
     */
    public static void positionIncrementControl( IncrementView control, View background, int width, int height, boolean rightAlign, int buttonLayout )
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
        float x, y;

        // The control lines up with the static button: the primary button's vertical percentage
        // when that is static, otherwise the secondary button's.
        if ( buttonLayout == Preferences.BUTTON_LAYOUT_STATIC )
        {
            int xPercentage;
            if ( rightAlign )
                xPercentage = INCREMENT_CONTROL_X_PRIMARY;
            else
                xPercentage = 100 - INCREMENT_CONTROL_X_PRIMARY;
            x = xPercentage * width / 100 - control.getControlWidth() / 2;
            y = height * PRIMARY_Y / 100 - control.getControlHeight() / 2;
            // Background spans from the control's centre to the middle of the screen
            layoutParams.width = width * ( 50 - INCREMENT_CONTROL_X_PRIMARY ) / 100 + control.getControlWidth() / 2;
        }
        else
        {
            int xPercentage;
            if ( rightAlign )
                xPercentage = INCREMENT_CONTROL_X_SECONDARY;
            else
                xPercentage = 100 - INCREMENT_CONTROL_X_SECONDARY;
            x = xPercentage * width / 100 - control.getControlWidth() / 2;
            y = height * SECONDARY_Y / 100 - control.getControlHeight() / 2;
            // With width 1000 and control width 100, this gives 260 + 50 = 310; the static branch
            // gives 380 + 50 = 430.
            layoutParams.width = width * ( 50 - INCREMENT_CONTROL_X_SECONDARY ) / 100 + control.getControlWidth() / 2;
        }

        control.setX( x );
        control.setY( y );
        control.bringToFront();
        layoutParams.height = control.getControlHeight();
        background.setLayoutParams( layoutParams );
        float bgX;
        // Right-aligned, the control's centre is 12% from the left, and the strip runs from the
        // control's left edge to the middle (70 to 500 for width 1000, control width 100, static
        // row). Otherwise the control is 12% from the right, and the strip runs from the middle to
        // the control's right edge (500 to 930).
        if (rightAlign)
            bgX = x;
        else
            bgX = width / 2.0F;
        background.setX( bgX );
        background.setY( y );
    }
}
