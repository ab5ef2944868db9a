package net.rensatix.blecollar3.presentation.increment_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical stepper control: a plus button on top, a column of values or a single value in the
 * middle, and a minus button at the bottom.
 */
public class IncrementView extends View {

    protected Context context;

    private IncrementViewModel viewModel;

    private IncrementViewListener listener;

    private IncrementViewDrawer drawer;

    public IncrementView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        viewModel = new IncrementViewModel(context);

        viewModel.loadAttributes(attrs);

        drawer = new IncrementViewDrawer(viewModel);
    }

    /**
     * Increment the currently set value
     */
    public void incrementValue() {

        // Values are clamped to upperBound, and the listener hears only real changes; e.g. value
        // 40, step 10, upper 45 gives 45, then stays 45.
        int newValue = Math.min(viewModel.value + viewModel.step, viewModel.upperBound);
        if (newValue != viewModel.value) {
            viewModel.value = newValue;
            if (listener != null) {
                listener.onValueChanged(viewModel.value);
            }
        }

        redrawView();
    }

    /**
     * Decrement the currently set value
     */
    public void decrementValue() {

        // Clamped to lowerBound the same way; no callback when already at the bound.
        int newValue = Math.max(viewModel.value - viewModel.step, viewModel.lowerBound);
        if (newValue != viewModel.value) {
            viewModel.value = newValue;

            if (listener != null) {
                listener.onValueChanged(viewModel.value);
            }
        }

        redrawView();
    }

    /**
     * Set the currently set value
     * @param value the value to set
     */
    public void setValue(int value) {

        // Values outside the bounds are ignored with no callback; an in-range value always
        // notifies, even if unchanged.
        if (value < viewModel.lowerBound || value > viewModel.upperBound) {
            return;
        }

        viewModel.value = value;

        if (listener != null) {
            listener.onValueChanged(viewModel.value);
        }

        redrawView();
    }

    /**
     * @return the currently set value
     */
    public int getValue() {
        return viewModel.value;
    }


    /**
     * Set the IncrementViewListener to observe the currently set value
     * @param listener the IncrementViewListener to attach
     */
    public void setIncrementViewListener(IncrementViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the drawer and ignores the parent's measure specs.
        setMeasuredDimension(getControlWidth(), (int) drawer.getControlHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // The top half of the control is treated as the plus button and the bottom half as the
            // minus button.
            if (event.getY() < (drawer.getControlHeight() / 2)) {
                plusButtonDown();
            }
            else {
                minusButtonDown();
            }

            // Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            // Both buttons are reset, as the finger may end on the other half or the gesture be
            // cancelled.
            plusButtonUp();
            minusButtonUp();
        }


        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawer.draw(canvas);
    }

    /***
     * This method will be called from control management
     */
    public void plusButtonDown() {
        drawer.plusButtonBackgroundPaint.setColor(viewModel.buttonTapColor);

        // Attempt to increment the value, if controller allows
        boolean allowIncrement = listener == null || listener.onIncrementButtonPressed();
        if (allowIncrement) {
            incrementValue();
        }

        redrawView();
    }

    /***
     * This method will be called from control management
     */
    public void plusButtonUp() {
        drawer.plusButtonBackgroundPaint.setColor(viewModel.buttonColor);

        redrawView();
    }

    /***
     * This method will be called from control management
     */
    public void minusButtonDown() {
        drawer.minusButtonBackgroundPaint.setColor(viewModel.buttonTapColor);

        // Attempt to decrement the value, if controller allows
        boolean allowDecrement = listener == null || listener.onDecrementButtonPressed();
        if (allowDecrement) {
            decrementValue();
        }

        redrawView();
    }

    /***
     * This method will be called from control management
     */
    public void minusButtonUp() {
        drawer.minusButtonBackgroundPaint.setColor(viewModel.buttonColor);

        redrawView();
    }

    private void redrawView() {
        invalidate();
        // requestLayout is included because the measured height can depend on the model's bounds
        // and step.
        this.requestLayout();
    }

    public int getControlWidth() {

        return (int) (viewModel.width + (drawer.padding * 2));
    }
    public int getControlHeight() {
        return (int) (drawer.getControlHeight());
    }
}
