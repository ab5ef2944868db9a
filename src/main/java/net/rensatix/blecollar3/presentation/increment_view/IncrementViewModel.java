/*
 * Holds the settings of an increment view: its numeric range, current and alert values, step,
 * segment width, number text size and colors. A caller builds it with a Context and then calls
 * loadAttributes with the layout's AttributeSet. That method resolves the IncrementView styleable
 * once, passes the same TypedArray to one loader per field, and then recycles it. Each loader
 * falls back to its DEFAULT_ constant when the attribute is absent or reading it throws. Sizes are
 * converted from dips to pixels using the screen density captured at construction, and the public
 * fields are not checked against each other.
 */
package net.rensatix.blecollar3.presentation.increment_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import net.rensatix.blecollar3.R;

public class IncrementViewModel {

    /**
     * Each default serves both as the getter's fallback and as the value set in the catch branch,
     * so a missing attribute and an unreadable one give the same result.
     */
    public static final int DEFAULT_LOWER_BOUND = 1;
    public static final int DEFAULT_UPPER_BOUND = 10;
    public static final int DEFAULT_STEP = 1;
    public static final int DEFAULT_VALUE = 5;
    public static final int DEFAULT_ALERT_VALUE = 0;
    public static final boolean DEFAULT_IS_CONDENSED = false;

    /**
     * Both values are in dips; loadWidth and loadTextSize scale them to pixels before storing them
     * in width and textSize.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 28;
    public static final int DEFAULT_NUMBER_SIZE = 10;

    public static final int DEFAULT_BUTTON_COLOR = 0xff436085;
    public static final int DEFAULT_BUTTON_TAP_COLOR = 0xff364E6B;
    public static final int DEFAULT_BUTTON_ICON_COLOR = 0xffC1C7D0;

    public static final int DEFAULT_NUMBER_LINE_BACKGROUND_COLOR  = 0xffE8E8E8;
    public static final int DEFAULT_NUMBER_LINE_BACKGROUND_COLOR_WHEN_ALERT  = 0xffE8E8E8;
    public static final int DEFAULT_NUMBER_ACTIVE_COLOR  = 0xff1B457A;
    public static final int DEFAULT_NUMBER_INACTIVE_COLOR  = 0xffABABAB;
    public static final int DEFAULT_NUMBER_ALERT_COLOR  = 0xffAB1D1D;

    /**
     * Holds the screen density in dpi (densityDpi, not the scale factor), read once in the
     * constructor and used only by convertDipsToPixels.
     */
    private float density;
    private Context context;

    public int alertValue;
    public int value;
    public int lowerBound;
    public int upperBound;
    public int step;

    public float width;
    public int textSize;

    public int buttonColor;
    public int buttonTapColor;
    public int buttonIconColor;

    public int numberActiveColor;
    public int numberInactiveColor;
    public int numberAlertColor;
    public boolean isCondensed;

    public int numberLineBackgroundColor;
    public int numberBackgroundColorWhenAlert;

    public IncrementViewModel(Context context) {
        this.context = context;
        // Until loadAttributes runs, value starts at the lower-bound default of 1 rather than
        // DEFAULT_VALUE, and every other field keeps its Java zero default.
        density =context. getResources().getDisplayMetrics().densityDpi;
        this.value =DEFAULT_LOWER_BOUND;
    }

    /**
     * Needs the Context stored by the constructor, and it is the only place the public fields
     * other than value get set. The loaders run in a fixed order, but none reads another field, so
     * value is not clamped to the bounds and step is not checked for zero.
     */
    public void loadAttributes(AttributeSet attributeSet) {
        // Passing 0 as both the default style attribute and the default style resource means only
        // the XML attributes and the theme supply values.
        TypedArray custom = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.IncrementView, 0, 0);

        loadValue(custom);
        loadIsCondensed(custom);

        loadLowerBound(custom);
        loadUpperBound(custom);

        loadAlertValue(custom);
        loadStep(custom);

        loadWidth(custom);
        loadTextSize(custom);

        loadButtonColor(custom);
        loadButtonTapColor(custom);
        loadButtonIconColor(custom);

        loadNumberLineBackgroundColor(custom);
        loadNumberBackgroundColorWhenAlert(custom);
        loadNumberActiveColor(custom);
        loadNumberInactiveColor(custom);
        loadNumberAlertColor(custom);

        // Recycling hands the array back to the framework, so it must come after the last loader;
        // reading a recycled TypedArray throws.
        custom.recycle();
    }

    /**
     * Every loader follows this pattern: the getter's default covers a missing attribute, and the
     * catch covers a value that cannot be read as the requested type.
     */
    private void loadValue(TypedArray custom) {
        try {
            value = custom.getInteger(R.styleable.IncrementView_currentValue, DEFAULT_VALUE);
        } catch (Exception e) {
            value = DEFAULT_VALUE;
        }
    }

    private void loadIsCondensed(TypedArray custom) {
        try {
            isCondensed = custom.getBoolean(R.styleable.IncrementView_isCondensed, DEFAULT_IS_CONDENSED);
        } catch (Exception e) {
            isCondensed = DEFAULT_IS_CONDENSED;
        }
    }

    private void loadLowerBound(TypedArray custom) {
        try {
            lowerBound = custom.getInteger(R.styleable.IncrementView_lowerBound, DEFAULT_LOWER_BOUND);
        } catch (Exception e) {
            lowerBound = DEFAULT_LOWER_BOUND;
        }
    }

    private void loadUpperBound(TypedArray custom) {
        try {
            upperBound = custom.getInteger(R.styleable.IncrementView_upperBound, DEFAULT_UPPER_BOUND);
        } catch (Exception e) {
            upperBound = DEFAULT_UPPER_BOUND;
        }
    }

    private void loadAlertValue(TypedArray custom) {
        try {
            alertValue = custom.getInteger(R.styleable.IncrementView_alertValue, DEFAULT_ALERT_VALUE);
        } catch (Exception e) {
            alertValue = DEFAULT_ALERT_VALUE;
        }
    }

    private void loadStep(TypedArray custom) {
        try {
            step = custom.getInteger(R.styleable.IncrementView_step, DEFAULT_STEP);
        } catch (Exception e) {
            step = DEFAULT_STEP;
        }
    }

    private void loadWidth(TypedArray custom) {
        try {
            // For example, a segment width of 28 dips on a 480 dpi screen gives 28 * 480 / 160 =
            // 84 pixels, stored as a float without rounding.
            width = convertDipsToPixels(custom.getInteger(R.styleable.IncrementView_segmentWidth, DEFAULT_SEGMENT_WIDTH));
        } catch (Exception e) {
            width = convertDipsToPixels(DEFAULT_SEGMENT_WIDTH);
        }
    }

    private void loadTextSize(TypedArray custom) {
        try {
            // The cast truncates: 10 dips at 213 dpi computes 13.3125 and stores 13.
            textSize = (int) convertDipsToPixels(custom.getInteger(R.styleable.IncrementView_numberSize, DEFAULT_NUMBER_SIZE));
        } catch (Exception e) {
            textSize = (int) convertDipsToPixels(DEFAULT_NUMBER_SIZE);
        }
    }

    private void loadButtonColor(TypedArray custom) {
        try {
            buttonColor = custom.getColor(R.styleable.IncrementView_buttonColor, DEFAULT_BUTTON_COLOR);
        } catch (Exception e) {
            buttonColor = DEFAULT_BUTTON_COLOR;
        }
    }

    private void loadButtonTapColor(TypedArray custom) {
        try {
            buttonTapColor = custom.getColor(R.styleable.IncrementView_buttonTapColor, DEFAULT_BUTTON_TAP_COLOR);
        } catch (Exception e) {
            buttonTapColor = DEFAULT_BUTTON_TAP_COLOR;
        }
    }

    private void loadButtonIconColor(TypedArray custom) {
        try {
            buttonIconColor = custom.getColor(R.styleable.IncrementView_buttonIconColor, DEFAULT_BUTTON_ICON_COLOR);
        } catch (Exception e) {
            buttonIconColor = DEFAULT_BUTTON_ICON_COLOR;
        }
    }

    private void loadNumberLineBackgroundColor(TypedArray custom) {
        try {
            numberLineBackgroundColor = custom.getColor(R.styleable.IncrementView_numberLineBackgroundColor, DEFAULT_NUMBER_LINE_BACKGROUND_COLOR);
        } catch (Exception e) {
            numberLineBackgroundColor = DEFAULT_NUMBER_LINE_BACKGROUND_COLOR;
        }
    }

    private void loadNumberBackgroundColorWhenAlert(TypedArray custom) {
        try {
            numberBackgroundColorWhenAlert = custom.getInteger(R.styleable.IncrementView_numberBackgroundColorWhenAlert, DEFAULT_NUMBER_LINE_BACKGROUND_COLOR_WHEN_ALERT);
        } catch (Exception e) {
            numberBackgroundColorWhenAlert = DEFAULT_NUMBER_LINE_BACKGROUND_COLOR_WHEN_ALERT;
        }
    }

    private void loadNumberActiveColor(TypedArray custom) {
        try {
            numberActiveColor = custom.getColor(R.styleable.IncrementView_numberActiveColor, DEFAULT_NUMBER_ACTIVE_COLOR);
        } catch (Exception e) {
            numberActiveColor = DEFAULT_NUMBER_ACTIVE_COLOR;
        }
    }

    private void loadNumberInactiveColor(TypedArray custom) {
        try {
            numberInactiveColor = custom.getColor(R.styleable.IncrementView_numberInactiveColor, DEFAULT_NUMBER_INACTIVE_COLOR);
        } catch (Exception e) {
            numberInactiveColor = DEFAULT_NUMBER_INACTIVE_COLOR;
        }
    }

    private void loadNumberAlertColor(TypedArray custom) {
        try {
            numberAlertColor = custom.getColor(R.styleable.IncrementView_numberAlertColor, DEFAULT_NUMBER_ALERT_COLOR);
        } catch (Exception e) {
            numberAlertColor = DEFAULT_NUMBER_ALERT_COLOR;
        }
    }

    private float convertDipsToPixels(float dips) {
        // Scales by densityDpi over DENSITY_DEFAULT (160), so at 160 dpi the input comes back
        // unchanged and at 320 dpi it doubles.
        return dips * density / DisplayMetrics.DENSITY_DEFAULT;
    }
}
