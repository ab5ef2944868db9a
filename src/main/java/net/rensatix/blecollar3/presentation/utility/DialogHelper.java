/*
 * Shows, cancels and dismisses dialogs through one lazily created shared instance, and skips all
 * work once the owning activity is finishing, so nothing touches a window that is going away.
 */
package net.rensatix.blecollar3.presentation.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

public class DialogHelper {
    private static DialogHelper instance;

    private DialogHelper() {
    }

    public static DialogHelper getInstance() {
        if (instance==null) {
           instance = new DialogHelper();
        }
        return instance;
    }

    public void show(Activity activity, Dialog dialog) {
        if (activity.isFinishing()) {
            return;
        }
        // A failure from show, such as a window that is no longer valid, is logged as a warning
        // under the activity's class name instead of being thrown.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w(activity.getClass().getCanonicalName(), "Error showing the dialog", e);
        }
    }

    public void cancel(Activity activity, DialogInterface dialog) {
        if (activity.isFinishing()){
            return;
        }
        Dialog shownDialog = (Dialog) dialog;
        // Cancels only a dialog that is showing, so its cancel listener runs. A finishing activity
        // is skipped here too.
        if (shownDialog != null && shownDialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void dismiss(Activity activity, DialogInterface dialog) {
        if (activity.isFinishing()) {
            return;
        }
        // The cast requires a Dialog; a null dialog passes the cast and is skipped. Unlike cancel,
        // dismiss does not run a cancel listener.
        Dialog shownDialog = (Dialog) dialog;
        if (shownDialog != null && shownDialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
