/*
 * Asks for fine location permission and closes itself afterwards. onCreate reads the SCREEN_PATH
 * extra into path. Agree starts the system permission request, and onRequestPermissionsResult
 * decides whether to finish plainly or with result code 3. Disagreeing, cancelling or denying
 * closes the screen without setting a result.
 */
package net.rensatix.blecollar3.presentation.on_boarding;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscNoBackScreen;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class LocationPermissionScreen extends RscNoBackScreen {

    /**
     * This request code is matched in onRequestPermissionsResult to recognise the answer to this
     * screen's own request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Stays 0 when there are no extras, and Bundle.getInt also returns 0 when the key is missing.
     */
    private int path = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileLogger.logDebugEvent(this, "onCreate");

        // Get the path parameter
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            path = extras.getInt("SCREEN_PATH");
        }

        setContentView(R.layout.location_permission_screen);
    }

    public void onClick_Agree(View view) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_LOCATION);
    }

    public void onClick_Disagree(View view) {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
		SDTAnalytics.getInstance().trackScreen("location_permission");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Path 0 just closes the screen. Any other path sets result code 3, the
                        // value OnBoardingWelcomeScreen.onActivityResult checks before opening the
                        // device list.
                        if(path == 0) {
                            finish();
                        } else {
                            setResult(3, new Intent());
                            finish();
                        }
                    }
                } else {
                    // Location Permission was denied
                    finish();
                }
                // Any other request code falls outside the switch and is ignored.
                return;
        }
    }
}
