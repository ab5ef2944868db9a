/*
 * Moves between activities and applies a chosen animation to each move. Each navigation method has
 * an overload that uses TRANSITION_DEFAULT. Each one logs under the activity's class name, starts
 * or finishes an activity, and then calls setTransition. overridePendingTransition affects only
 * the transition just requested, so it must run right after startActivity or finish, which is the
 * order used throughout.
 */
package com.telnovo.rscbaselibrary.presentation.navigation;

import android.app.Activity;
import android.content.Intent;

import com.telnovo.rscbaselibrary.R;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;
import com.telnovo.rscbaselibrary.presentation.customer_service.CustomerServiceActivity;

public class RscBaseNavigator {
    /**
     * Transition codes accepted by setTransition; any other value falls back to the default fade.
     */
    public static final int TRANSITION_DEFAULT = 0;
    public static final int TRANSITION_FADE = 1;
    public static final int TRANSITION_LEFT = 2;
    public static final int TRANSITION_RIGHT = 3;
    public static final int TRANSITION_UP = 4;
    public static final int TRANSITION_DOWN = 5;

    /**
     * Protected so subclasses can log through the same logger.
     */
    protected MobileLogger mobileLogger;

    public RscBaseNavigator(MobileLogger mobileLogger){
        this.mobileLogger = mobileLogger;
    }

    public void launchCustomerServiceScreen(Activity activity){
        launchCustomerServiceScreen(activity, TRANSITION_DEFAULT);
    }
    public void launchCustomerServiceScreen(Activity activity, int transitionType){
        mobileLogger.logDebugEvent(activity.getClass().getSimpleName(), "launchCustomerServiceScreen");

        Intent intent = new Intent(activity, CustomerServiceActivity.class);
        activity.startActivity(intent);
        setTransition(activity, transitionType);
    }

    public void finishScreen(Activity activity){
        finishScreen(activity, TRANSITION_DEFAULT);
    }
    public void finishScreen(Activity activity, int transitionType){
        mobileLogger.logDebugEvent(activity.getClass().getSimpleName(), "finishScreen");

        // finish runs before setTransition so the chosen exit animation applies to this finish.
        activity.finish();
        setTransition(activity, transitionType);
    }

    public void returnToScreen(Activity activity, Class toScreenClass){
        returnToScreen(activity, toScreenClass, TRANSITION_DEFAULT);
    }
    public void returnToScreen(Activity activity, Class toScreenClass, int transitionType){
        mobileLogger.logDebugEvent(activity.getClass().getSimpleName(), "returnToTop");

        Intent intent = new Intent(activity, toScreenClass);
        // With FLAG_ACTIVITY_CLEAR_TOP, when toScreenClass is already in the back stack, the
        // activities above it are finished, so Back does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        setTransition(activity, transitionType);
    }

    /**
     * Maps a transition code to an enter and exit animation pair; TRANSITION_DEFAULT and unknown
     * codes use the same fade as TRANSITION_FADE.
     */
    private void setTransition(Activity activity, int transitionType){
        switch (transitionType){
            case TRANSITION_FADE:
                //fade in/out
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case TRANSITION_LEFT:
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case TRANSITION_RIGHT:
                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case TRANSITION_UP:
                activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
                break;
            case TRANSITION_DOWN:
                activity.overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top);
                break;
            case TRANSITION_DEFAULT:
            default:
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

}
