/*
 * Callback that receives an ObservableScrollView's new and previous scroll offsets.
 */
package net.rensatix.blecollar3.presentation.observable_scroll_view;

public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
