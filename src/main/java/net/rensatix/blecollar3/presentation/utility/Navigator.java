/*
 * Opens and closes the app's screens, pairing each start or finish with a transition animation.
 * Push animations serve the onboarding, device list, permission and rate-app flows, and fades
 * serve the main screen, connection screen, migration alert and help overlays. Most methods first
 * write a debug event through the mobile logger, with the caller's simple class name and the
 * method name. Screens started for a result take a request code from the caller, except the help
 * overlays and the location permission screen, which use fixed codes. Help overlays open only from
 * BlurBehind's completion callback, after it has blurred the current activity.
 */
package net.rensatix.blecollar3.presentation.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;
import com.telnovo.rscbaselibrary.presentation.navigation.RscBaseNavigator;

import java.util.Locale;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.application.ThisApplication;
import net.rensatix.blecollar3.presentation.connection.BleConnectionScreen;
import net.rensatix.blecollar3.presentation.device_selection.DeviceListScreen;
import net.rensatix.blecollar3.presentation.main.MainTabbedScreen;
import net.rensatix.blecollar3.presentation.migration.MigrationAlertScreen;
import net.rensatix.blecollar3.presentation.on_boarding.ChooseOrientationScreen;
import net.rensatix.blecollar3.presentation.on_boarding.LocationPermissionScreen;
import net.rensatix.blecollar3.presentation.on_boarding.OnBoardingWelcomeScreen;
import net.rensatix.blecollar3.presentation.on_boarding.TermsAndConditionsScreen;
import net.rensatix.blecollar3.presentation.overlays.AutoConnectHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.IncrementControlHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.StaticButtonHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.ToneButtonHelpOverlayScreen;
import net.rensatix.blecollar3.presentation.overlays.VibrateButtonHelpOverlayScreen;

public class Navigator extends RscBaseNavigator
{
    /**
     * This is the same logger given to the base navigator; it is kept here for the per-method
     * debug events.
     */
    private MobileLogger mobileLogger;

    public Navigator( MobileLogger mobileLogger )
    {
        super( mobileLogger );
        this.mobileLogger = mobileLogger;
    }

    public void launchTermsAndConditions( Activity activity )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchTermsAndConditions" );
        Intent intent = new Intent( activity, TermsAndConditionsScreen.class );
        activity.startActivity( intent );
        // overridePendingTransition must follow startActivity or finish directly to apply to that
        // transition, which is why each method calls it last.
        activity.overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
    }

    public void launchOnBoardingWelcomeScreen( Activity activity )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchOnBoardingWelcomeScreen" );
        Intent intent = new Intent( activity, OnBoardingWelcomeScreen.class );
        activity.startActivity( intent );
        activity.overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
    }

    public void launchChooseOrientationScreen( Activity activity )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchChooseOrientationScreen" );
        Intent intent = new Intent( activity, ChooseOrientationScreen.class );
        activity.startActivity( intent );
        activity.overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
    }

    public void launchMainActivity( Activity activity )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchMainActivity" );
        Intent intent = new Intent( activity, MainTabbedScreen.class );
        activity.startActivity( intent );
        activity.overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
    }

    public void launchMigrationAlert( Activity activity, int requestCode )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchMigrationAlert" );
        Intent intent = new Intent( activity, MigrationAlertScreen.class );
        // The title and button labels are resolved here from the caller's resources, so the
        // migration screen receives ready strings rather than resource ids.
        intent.putExtra( MigrationAlertScreen.EXTRA_TITLE, activity.getString( R.string.migration_title ) );
        intent.putExtra( MigrationAlertScreen.EXTRA_DESCRIPTION, activity.getString( R.string.migration_description ) );
        intent.putExtra( MigrationAlertScreen.EXTRA_DOWNLOAD_BUTTON_TEXT, activity.getString( R.string.migration_download ) );
        intent.putExtra( MigrationAlertScreen.EXTRA_CANCEL_BUTTON_TEXT, activity.getString( R.string.migration_remind_later ) );
        intent.putExtra( MigrationAlertScreen.EXTRA_RESULT_OPEN_PLAY_STORE, true );
        // The result returns to this activity's onActivityResult with the caller's requestCode.
        activity.startActivityForResult( intent, requestCode );
        activity.overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
    }

    public void launchStaticButtonHelpOverlay( final Fragment fragment )
    {
        // The intent is built inside the callback, after the blur finishes, and
        // fragment.getActivity() is read again there, so the fragment must still be attached by
        // then. The result reaches the fragment's onActivityResult with request code 3, which all
        // four fragment overlays share, so the caller cannot tell them apart by code.
        BlurBehind.getInstance().execute( fragment.getActivity(), new OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                Intent intent = new Intent( fragment.getActivity(), StaticButtonHelpOverlayScreen.class );
                fragment.startActivityForResult( intent, 3 );
                fragment.getActivity().overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
            }
        });
    }

    public void launchVibrateButtonHelpOverlay( final Fragment fragment )
    {
        BlurBehind.getInstance().execute( fragment.getActivity(), new OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                Intent intent = new Intent( fragment.getActivity(), VibrateButtonHelpOverlayScreen.class );
                fragment.startActivityForResult( intent, 3 );
                fragment.getActivity().overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
            }
        });
    }

    public void launchToneButtonHelpOverlay( final Fragment fragment )
    {
        BlurBehind.getInstance().execute( fragment.getActivity(), new OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                Intent intent = new Intent( fragment.getActivity(), ToneButtonHelpOverlayScreen.class );
                fragment.startActivityForResult( intent, 3 );
                fragment.getActivity().overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
            }
        });
    }

    public void launchIncrementControlHelpOverlay( final Fragment fragment )
    {
        BlurBehind.getInstance().execute( fragment.getActivity(), new OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                Intent intent = new Intent( fragment.getActivity(), IncrementControlHelpOverlayScreen.class );
                fragment.startActivityForResult( intent, 3 );
                fragment.getActivity().overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
            }
        });
    }

    public void launchAutoConnectHelpOverlay( final Activity activity )
    {
        // Unlike the fragment overlays, this one returns its result to the activity itself. The
        // intent is built from the application context, which is enough because the target class
        // is named explicitly.
        BlurBehind.getInstance().execute( activity, new OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                Intent intent = new Intent(ThisApplication.getAppContext(), AutoConnectHelpOverlayScreen.class);
                activity.startActivityForResult(intent, 3);
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
    }

    public void launchBleConnectionScreen( Activity activity, int requestCode, String collarId )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchBleConnectionScreen" );
        Intent intent = new Intent( activity, BleConnectionScreen.class );
        // The collar id travels as an extra under the connection screen's COLLAR_ID key; a null id
        // is passed through as null.
        intent.putExtra( BleConnectionScreen.COLLAR_ID, collarId );
        activity.startActivityForResult( intent, requestCode );
        activity.overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
    }

    public void finishBleConnectionScreen( Activity activity, int resultCode )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "finishBleConnectionScreen" );
        // A result is set before finish, so the caller's onActivityResult receives resultCode with
        // a non-null, empty Intent as data.
        activity.setResult( resultCode, new Intent() );
        activity.finish();
        activity.overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
    }

    public void launchDeviceList( Activity activity, int requestCode )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchDeviceList" );
        Intent intent = new Intent( activity, DeviceListScreen.class );
        activity.startActivityForResult( intent, requestCode );
        activity.overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
    }

    public void launchLocationPermission( Activity activity, int screenPath )
    {
        // No debug event is logged here. The screen path travels under the SCREEN_PATH key, and
        // the result returns with request code 1 whoever the caller is.
        Intent intent = new Intent( activity, LocationPermissionScreen.class );
        intent.putExtra( "SCREEN_PATH", screenPath );
        activity.startActivityForResult( intent, 1 );
        activity.overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
    }

    public void launchRateApp( Activity activity )
    {
        Context appContext = activity.getApplicationContext();
        String packageName = appContext.getPackageName();
        // Builds a market details URI from this app's package name, so it always points at the
        // running app's own listing.
        String url = String.format( Locale.getDefault(), "market://details?id=%s", packageName );

        // Analytics and the debug event are recorded before the resolve check, so they happen even
        // when nothing can handle the URI.
        SDTAnalytics.getInstance().trackScreen( "rate_app" );
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "launchRateApp" );
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
        // When no installed app can handle the intent, nothing opens and no error is shown; this
        // avoids the ActivityNotFoundException that startActivity would throw.
        if ( intent.resolveActivity( activity.getPackageManager() ) != null )
        {
            activity.startActivity( intent );
            activity.overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
        }
    }

    /**
     * Closes an overlay with the same fade that is used to open it.
     */
    public void finishOverlayActivity( Activity activity )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "finishOverlayActivity" );
        activity.finish();
        activity.overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
    }

    /**
     * Closes with the push-right animation, the reverse of the push-left animation used when
     * onboarding screens and the device list are opened.
     */
    public void finishActivity( Activity activity )
    {
        mobileLogger.logDebugEvent( activity.getClass().getSimpleName(), "finishActivity" );
        activity.finish();
        activity.overridePendingTransition( R.anim.push_right_in, R.anim.push_right_out );
    }
}
