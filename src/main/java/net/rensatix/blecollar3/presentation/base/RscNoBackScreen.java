/*
 * An RscScreen that swallows the Back key by returning true; all other keys go to RscScreen's own
 * handling.
 */
package net.rensatix.blecollar3.presentation.base;

import android.view.KeyEvent;

public class RscNoBackScreen extends RscScreen {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
