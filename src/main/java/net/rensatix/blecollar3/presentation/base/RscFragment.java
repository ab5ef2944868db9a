/*
 * Base fragment that fills its preferences, logger and navigator from DependencyFactory in
 * onCreate, and offers two empty hooks for subclasses.
 */
package net.rensatix.blecollar3.presentation.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import net.rensatix.blecollar3.application.DependencyFactory;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.utility.Navigator;

public class RscFragment extends Fragment {
    protected Preferences preferences;
    protected MobileLogger mobileLogger;
    protected Navigator navigator;

    /**
     * These public setters let a caller replace a dependency. onCreate calls them again with
     * factory objects, so any value set before onCreate is replaced.
     */
    public void inject_preferences(Preferences preferences){
        this.preferences = preferences;
    }
    public void inject_mobileEventLogger(MobileLogger mobileLogger) {
        this.mobileLogger = mobileLogger;
    }
    public void inject_navigator(Navigator navigator) { this.navigator = navigator; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These calls run after super.onCreate. The three fields stay null until then unless
        // injected earlier.
        inject_preferences(DependencyFactory.makePreferences());
        inject_mobileEventLogger(DependencyFactory.makeMobileLogger());
        inject_navigator(DependencyFactory.makeNavigator());
    }

    /**
     * Empty by default; subclasses override this and onInactiveFragment to react when the fragment
     * becomes active or inactive, as decided by whatever calls them.
     */
    public void onActiveFragment() {

    }

    public void onInactiveFragment() {

    }
}
