/*
 * Callbacks that gate button presses and report value changes.
 */
package net.rensatix.blecollar3.presentation.increment_view;

public interface IncrementViewListener {
    boolean onIncrementButtonPressed();
    boolean onDecrementButtonPressed();
    void onValueChanged(int value);
}
