/*
 * Paints a vertical stepper on a canvas: a round-topped plus button, a number column, and a
 * round-bottomed minus button. All geometry comes from viewModel.width and viewModel.textSize,
 * with padding set to half the width. The column shows either only the current value (condensed)
 * or every step from upperBound down to lowerBound. Values at or below the current value are
 * active, and values at or above a positive alertValue are alert-coloured. The button paints are
 * public so a caller can recolour them for press feedback before the next draw. getControlHeight
 * sizes the view to match what draw lays out.
 */
package net.rensatix.blecollar3.presentation.increment_view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class IncrementViewDrawer {

    private final IncrementViewModel viewModel;

    public final Paint plusButtonBackgroundPaint;
    public final Paint minusButtonBackgroundPaint;

    public final Paint buttonIconPaint;

    public final Paint numberBackgroundPaint;
    public final Paint numberDefaultPaint;
    public final Paint numberActivePaint;

    /**
     * Padding is the side margin around the button column, fixed at half of viewModel.width, so
     * the control is width + 2 × padding wide. For example, a width of 40 gives a padding of 20
     * and a total width of 80.
     */
    public float padding;

    public IncrementViewDrawer(IncrementViewModel viewModel) {

        this.viewModel = viewModel;

        plusButtonBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plusButtonBackgroundPaint.setColor(viewModel.buttonColor);
        plusButtonBackgroundPaint.setStyle(Paint.Style.FILL);

        minusButtonBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minusButtonBackgroundPaint.setColor(viewModel.buttonColor);
        minusButtonBackgroundPaint.setStyle(Paint.Style.FILL);

        buttonIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonIconPaint.setColor(viewModel.buttonIconColor);
        buttonIconPaint.setStyle(Paint.Style.FILL);

        numberBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberBackgroundPaint.setColor(viewModel.numberLineBackgroundColor);
        numberBackgroundPaint.setStrokeWidth(6);

        numberDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberDefaultPaint.setColor(viewModel.numberInactiveColor);
        numberDefaultPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        numberDefaultPaint.setTextSize(viewModel.textSize);
        numberDefaultPaint.setStyle(Paint.Style.FILL);

        numberActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberActivePaint.setColor(viewModel.numberActiveColor);
        numberActivePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        numberActivePaint.setTextSize(viewModel.textSize);
        numberActivePaint.setStyle(Paint.Style.FILL);

        padding = viewModel.width * 0.5f;
    }

    public void draw(Canvas canvas) {

        float controlHeight = getControlHeight();
        float incrementHeight = getIncrementHeight();

        // +
        canvas.drawCircle((viewModel.width + (padding * 2)) / 2,(viewModel.width + (padding * 2)) / 2, viewModel.width / 2, plusButtonBackgroundPaint);
        // This rectangle fills the lower half of the circle's bounding square, giving the plus
        // button a round top and a flat bottom that meets the number column. With width 40 and
        // padding 20, the circle is centred at (40,40) with radius 20, and the rectangle spans x
        // 20–60 and y 40–60.
        canvas.drawRect(padding,
                        (viewModel.width + (padding * 2)) / 2,
                        viewModel.width + padding,
                        viewModel.width + padding,
                        plusButtonBackgroundPaint);

        // The horizontal bar of the plus sign is half the width long and 9% of the width thick,
        // centred on the button. With width 40 it is 20 by 3.6 around (40,40).
        canvas.drawRect((viewModel.width + (padding * 2)) / 2 - ((viewModel.width * 0.5f) / 2),
                        (viewModel.width + (padding * 2)) / 2 - ((viewModel.width * 0.09f) / 2),
                        (viewModel.width + (padding * 2)) / 2 + ((viewModel.width * 0.5f) / 2),
                        (viewModel.width + (padding * 2)) / 2 + ((viewModel.width * 0.09f) / 2),
                        buttonIconPaint);
        // The same bar rotated: swapping the x and y extents makes the vertical stroke of the plus
        // sign.
        canvas.drawRect((viewModel.width + (padding * 2)) / 2 - ((viewModel.width * 0.09f) / 2),
                        (viewModel.width + (padding * 2)) / 2 - ((viewModel.width * 0.5f) / 2),
                        (viewModel.width + (padding * 2)) / 2 + ((viewModel.width * 0.09f) / 2),
                        (viewModel.width + (padding * 2)) / 2 + ((viewModel.width * 0.5f) / 2),
                        buttonIconPaint);

        // Alerts apply only for a positive alertValue. The column background switches to the alert
        // colour once value reaches it.
        if (viewModel.alertValue > 0 && viewModel.alertValue <= viewModel.value) {
            numberBackgroundPaint.setColor(viewModel.numberBackgroundColorWhenAlert);
        }
        else {
            numberBackgroundPaint.setColor(viewModel.numberLineBackgroundColor);
        }
        // The number column runs from the bottom of the plus button down to controlHeight − width.
        // In the 40/20 example with height 281, that is y 60 to 241.
        canvas.drawRect(padding,
                        viewModel.width + padding,
                        viewModel.width + padding,
                        (controlHeight - viewModel.width),
                        numberBackgroundPaint);

        // Numbers
        if (viewModel.isCondensed) {
            // Condensed mode draws only the current value, in one row, as the active or alert
            // colour.
            String numberString = Integer.toString(viewModel.value);
            float numberStringWidth = numberDefaultPaint.measureText(numberString);

            if (viewModel.alertValue > 0 && viewModel.alertValue <= viewModel.value) {
                numberActivePaint.setColor(viewModel.numberAlertColor);
            }
            else {
                numberActivePaint.setColor(viewModel.numberActiveColor);
            }
            // Text is centred by subtracting half its measured width from the control centre. It
            // is measured with the default paint, which shares the active paint's typeface and
            // size. The baseline sits one row height below the column top.
            canvas.drawText(numberString, ((viewModel.width + (padding * 2)) / 2) - (numberStringWidth / 2), viewModel.width + padding + incrementHeight , numberActivePaint);
        }
        else {
            // incrementCount is the row index from the top; it puts the highest value in row 0.
            int incrementCount = 0;

            // Upper bound must be able to increment to the lower bound, and lower bound must be less than upper bound.
            // If true, draw all the incremented values between the bounds. (10, 20, 30, 40...)
            for (int i = viewModel.upperBound; i >= viewModel.lowerBound; i -= viewModel.step) {
                String numberString = Integer.toString(i);
                float numberStringWidth = numberDefaultPaint.measureText(numberString);

                // Values at or below the current value are active. Among those, values at or above
                // a positive alertValue use the alert colour. With bounds 0–30, step 10, value 20
                // and alertValue 20, the rows draw 30 inactive, 20 alert, and 10 and 0 active.
                if (i <= viewModel.value) {
                    // Within value, show active color
                    if (viewModel.alertValue > 0 && i >= viewModel.alertValue) {
                        numberActivePaint.setColor(viewModel.numberAlertColor);
                    }
                    else {
                        numberActivePaint.setColor(viewModel.numberActiveColor);
                    }
                    // Row k's baseline is width + padding + (k + 1) × incrementHeight. With row
                    // height 35 this gives 95, 130, 165 and 200 in the 40/20 example.
                    canvas.drawText(numberString, ((viewModel.width + (padding * 2)) / 2) - (numberStringWidth / 2), viewModel.width + padding + (incrementCount * incrementHeight) + incrementHeight, numberActivePaint);
                }
                else {
                    // Outside of value, show inactive color
                    canvas.drawText(numberString, ((viewModel.width + (padding * 2)) / 2) - (numberStringWidth / 2), viewModel.width + padding + (incrementCount * incrementHeight) + incrementHeight, numberDefaultPaint);
                }

                incrementCount++;
            }
        }

        // -
        canvas.drawCircle((viewModel.width + (padding * 2)) / 2, (controlHeight - ((viewModel.width + (padding * 2)) / 2)), viewModel.width / 2, minusButtonBackgroundPaint);
        // This mirrors the plus button: the rectangle squares off the top half of the bottom
        // circle, which is centred at controlHeight − (width + 2 × padding)/2.
        canvas.drawRect(padding,
                        controlHeight - viewModel.width - padding,
                        viewModel.width + padding,
                        controlHeight - ((viewModel.width + (padding * 2)) / 2),
                        minusButtonBackgroundPaint);

        // The minus sign is just the horizontal bar, placed at the bottom button's centre.
        canvas.drawRect((viewModel.width + (padding * 2)) / 2 - ((viewModel.width * 0.5f) / 2),
                        controlHeight - ((viewModel.width + (padding * 2)) / 2) - ((viewModel.width * 0.09f) / 2),
                        (viewModel.width + (padding * 2)) / 2 + ((viewModel.width * 0.5f) / 2),
                        controlHeight - ((viewModel.width + (padding * 2)) / 2) + ((viewModel.width * 0.09f) / 2),
                        buttonIconPaint);
    }

    public float getControlHeight() {

        if (viewModel.isCondensed) {
            // Condensed mode reserves space for one row of numbers whatever the bounds.
            return getControlHeightForIncrements(1);
        }
        else {
            return getControlHeightForIncrements(getNumberOfIncrements());
        }
    }
    private float getControlHeightForIncrements(int incrementCount) {

        // Height is the rows, plus both buttons (2 × width), plus half a row, plus 2.2 × padding.
        // The row height is truncated to int before multiplying and halving. For example, textSize
        // 20 gives row 35, and four rows with width 40 give 140 + 80 + 17 + 44 = 281.
        return (((int) getIncrementHeight() * incrementCount) +
                (viewModel.width * 2) +
                (int) getIncrementHeight() / 2 +
                (padding * 2.2f));
    }

    private float getIncrementHeight() {
        // Each number row is 1.75 times the text size.
        return viewModel.textSize * 1.75f;
    }
    private int getNumberOfIncrements() {
        // The division is integer division before ceil, so it rounds down. Bounds 0–25 with step
        // 10 give 2 + 1 = 3 rows, matching the 25, 15, 5 that draw loops over. A step of 0 throws
        // ArithmeticException here.
        return (int) Math.ceil(((viewModel.upperBound - viewModel.lowerBound) / viewModel.step)) + 1;
    }
}
