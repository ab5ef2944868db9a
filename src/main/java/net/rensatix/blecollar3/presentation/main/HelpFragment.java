/*
 * Fragment that shows the help layout and reports a screen view to analytics each time it becomes
 * the active fragment.
 */
package net.rensatix.blecollar3.presentation.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscFragment;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class HelpFragment extends RscFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onActiveFragment() {
        // The base class runs its own activation handling first, then this screen name is tracked
        // on every activation, not only the first.
        super.onActiveFragment();
        SDTAnalytics.getInstance().trackScreen("dashboard_help");
    }

}
