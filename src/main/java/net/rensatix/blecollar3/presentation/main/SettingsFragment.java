/*
 * Shows the settings tab, copying stored preferences into its views when the view is created and
 * writing them back when the user taps a row. Each tap handler records an analytics event and a
 * log line, updates the matching preference, then redraws only the indicator that preference
 * drives. The preferences, navigator and mobileLogger it uses are inherited fields shared with the
 * rest of the screen. Choosing a collar disconnects the current one and opens a device list under
 * a request code, and the collar fields are redrawn when that result arrives and on every start.
 * renderSignalStrength is the entry point for pushing a live RSSI reading into the signal label.
 */
package net.rensatix.blecollar3.presentation.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Locale;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.domain.collar.CollarFormatter;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.base.RscFragment;
import net.rensatix.blecollar3.presentation.utility.CollarUtils;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

/**
 * The settings tab.
 */
public class SettingsFragment extends RscFragment {
    /**
     * Request code passed to launchDeviceList and matched again in onActivityResult, so both
     * places must keep using this same constant.
     */
    private static final int ACTIVITY_DEVICE_LIST = 1;

    /**
     * All view fields below are null until onCreateView runs initUi, so no setter or handler in
     * this class may be called before the view exists.
     */
    private Switch swAutoConnect;
    private View vOrientationIndicatorLeft;
    private View vOrientationIndicatorRight;

    private TextView tvSelectedCollarName;
    private TextView tvSelectedCollarAddr;
    private TextView tvVersion;
    private LinearLayout llCustomerSupport;
    private ImageView ivAutoConnectInfo;
    private LinearLayout llSelectedCollarField;
    private LinearLayout llTone;
    private LinearLayout llVibrate;
    private LinearLayout llStatic;
    private LinearLayout llVersionIndicator;
    private LinearLayout llRateApp;
    private TextView tvSignalStrengthValue;

    private ImageView ivTone;
    private ImageView ivVibrate;
    private ImageView ivStatic;
    private TextView tvOrientationImgLeft;
    private TextView tvOrientationImgRight;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileLogger.logDebugEvent(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; passing true would attach it twice.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // initUi must run before initClickHandlers, because the handlers are registered on fields
        // that initUi assigns; the reverse order fails with null views.
        initUi(view);
        initClickHandlers();

        // When the rate-app run count is 1, show the rating dialog.
        if (preferences.getRateAppRunCount() == 1 && getActivity() != null) {
            ((MainTabbedScreen) getActivity()).showRateAppDialog();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mobileLogger.logDebugEvent(this, "onStart");
        // The collar fields are filled here rather than in initUi so that a selection changed
        // while the tab was stopped shows up each time it starts again.
        setSelectedCollarDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();
        mobileLogger.logDebugEvent(this, "onStop");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mobileLogger.logDebugEvent(this, "onDestroy");

    }

    /**
     * Only the device-list request is handled and resultCode is ignored, so the collar fields are
     * redrawn whether the user picked a collar or backed out.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_DEVICE_LIST:
                setSelectedCollarDisplay();
                break;
        }
    }

    @Override
    public void onActiveFragment() {
        super.onActiveFragment();
        // The screen view is tracked every time this tab becomes the active one, not just on first
        // creation.
        SDTAnalytics.getInstance().trackScreen("dashboard_settings");
    }

    @Override
    public void onInactiveFragment() {
        super.onInactiveFragment();
    }

    //==================================================================================================================
    // UI

    private void initUi(View view) {
        swAutoConnect = view.findViewById(R.id.auto_connect_switch);
        vOrientationIndicatorLeft = view.findViewById(R.id.orientation_indicator_left);
        vOrientationIndicatorRight = view.findViewById(R.id.orientation_indicator_right);
        tvOrientationImgLeft = view.findViewById(R.id.orientation_image_left);
        tvOrientationImgRight = view.findViewById(R.id.orientation_image_right);
        tvSelectedCollarName = view.findViewById(R.id.selected_collar_name);
        tvSelectedCollarAddr = view.findViewById(R.id.selected_collar_addr);
        tvVersion = view.findViewById(R.id.version_number);
        llVersionIndicator = view.findViewById(R.id.version_indicator);
        llCustomerSupport = view.findViewById(R.id.customer_service);
        ivAutoConnectInfo = view.findViewById(R.id.AutoConnectInfo);
        llSelectedCollarField = view.findViewById(R.id.selectedCollarField);
        llTone = view.findViewById(R.id.dialog_row_tone);
        llVibrate = view.findViewById(R.id.dialog_row_vibrate);
        llStatic = view.findViewById(R.id.dialog_row_static);
        ivTone = view.findViewById(R.id.check_tone);
        ivVibrate = view.findViewById(R.id.check_vibrate);
        ivStatic = view.findViewById(R.id.check_static);
        llRateApp = view.findViewById(R.id.rate_app);
        tvSignalStrengthValue = view.findViewById(R.id.signal_strength_name);

        // These setters run after every lookup because they write into the views just found; the
        // collar fields are left to onStart.
        setAutoConnectSwitch();
        setOrientationDisplay();
        setVersionNumber();
        setPrimaryCorrectionDisplay();
    }

    private void initClickHandlers() {
        llTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Tone();
            }
        });

        llVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Vibrate();
            }
        });

        llStatic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Static();
            }
        });

        tvOrientationImgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_OrientationLeft();
            }
        });

        tvOrientationImgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_OrientationRight();
            }
        });

        ivAutoConnectInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_AutoConnectInfo();
            }
        });

        // The switch was already set from preferences in initUi before this listener exists, so
        // that initial setChecked neither logs analytics nor writes the preference back.
        swAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onClick_AutoConnectSwitch(isChecked);
            }
        });

        llSelectedCollarField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_SelectedCollar();
            }
        });

        llCustomerSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_CustomerSupport();
            }
        });

        llVersionIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_VersionRow();
            }
        });

        llRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_RateApp();
            }
        });
    }

    public void onClick_Tone() {
        SDTAnalytics.getInstance().trackEvents("settings_primary_correction_tone", "Settings -> Primary Correction -> Tone", "settings");
        mobileLogger.logUIEvent(this, "Tone Radio Button Clicked");
        // Layout codes are 3 for tone, 2 for vibrate and 1 for static, the same values
        // setPrimaryCorrectionDisplay compares against.
        preferences.setButtonLayout(Preferences.BUTTON_LAYOUT_TONE);
        setPrimaryCorrectionDisplay();
    }

    public void onClick_Vibrate() {
        SDTAnalytics.getInstance().trackEvents("settings_primary_correction_vibration", "Settings -> Primary Correction -> Vibration", "settings");
        mobileLogger.logUIEvent(this, "Vibrate Radio Button Clicked");
        preferences.setButtonLayout(Preferences.BUTTON_LAYOUT_VIBRATE);
        setPrimaryCorrectionDisplay();
    }

    public void onClick_Static() {
        SDTAnalytics.getInstance().trackEvents("settings_primary_correction_static", "Settings -> Primary Correction -> Static", "settings");
        mobileLogger.logUIEvent(this, "Static Radio Button Clicked");
        preferences.setButtonLayout(Preferences.BUTTON_LAYOUT_STATIC);
        setPrimaryCorrectionDisplay();
    }

    public void onClick_OrientationLeft() {
        SDTAnalytics.getInstance().trackEvents("settings_orientation_left", "Settings -> Orientation -> Left", "settings");
        mobileLogger.logUIEvent(this, "Orientation Left Clicked");
        // false stores left-handed; setOrientationDisplay then lights the left indicator.
        preferences.setIsRightHanded(false);
        setOrientationDisplay();
    }

    public void onClick_OrientationRight() {
        SDTAnalytics.getInstance().trackEvents("settings_orientation_right", "Settings -> Orientation -> Right", "settings");
        mobileLogger.logUIEvent(this, "Orientation Right Clicked");
        preferences.setIsRightHanded(true);
        setOrientationDisplay();
    }

    public void onClick_AutoConnectInfo() {
        SDTAnalytics.getInstance().trackEvents("settings_autoconnect_info", "Settings -> Auto-Connect -> Information", "settings");
        mobileLogger.logUIEvent(this, "Auto Connect Help Clicked");
        navigator.launchAutoConnectHelpOverlay(getActivity());
    }

    public void onClick_AutoConnectSwitch(boolean isChecked) {
        HashMap<String, String> data = new HashMap<>();
        // Analytics receives the state as lowercase on or off, while the log line below uses
        // capitalised On or Off.
        data.put("collar_autoconnect_state", isChecked ? "on" : "off");
        SDTAnalytics.getInstance().trackEvents("settings_autoconnect_state", "Settings -> Auto-Connect -> State", "settings", data);
        mobileLogger.logUIEvent(this, "AutoConnect Clicked " + (isChecked ? "On" : "Off"));
        // The switch needs no redraw because the user's toggle already shows the new state; a
        // dropped link is retried only while auto-connect is on.
        preferences.setAutoConnectMode(isChecked);
        ((MainTabbedScreen) requireActivity()).applyAutoConnectMode();
    }

    public void onClick_SelectedCollar() {
        SDTAnalytics.getInstance().trackEvents("settings_select_collar", "Settings -> Select Collar", "settings");
        mobileLogger.logUIEvent(this, "Selected Collar Clicked");

        MainTabbedScreen activity = (MainTabbedScreen) getActivity();

        // getActivity is null once the fragment is detached, and then neither the disconnect nor
        // the device list happens.
        if (activity != null) {
            // Disconnect the current collar before choosing another one, with no reconnection.
            activity.getCollarCommander().forceReconnection = false;
            activity.getCollarCommander().disconnect();

            // The list is opened under ACTIVITY_DEVICE_LIST, the code that onActivityResult checks
            // before redrawing the collar fields.
            navigator.launchDeviceList(getActivity(), ACTIVITY_DEVICE_LIST);
        }
    }

    public void onClick_VersionRow() {
        mobileLogger.logUIEvent(this, "Version Clicked");
    }

    public void onClick_RateApp() {
        SDTAnalytics.getInstance().trackEvents("settings_rate_app_clicked", "Settings -> Rate App -> Clicked", "settings");
        mobileLogger.logUIEvent(this, "Rate App Clicked");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            navigator.launchRateApp(activity);
        }
    }

    public void onClick_CustomerSupport() {
        navigator.launchCustomerServiceScreen(getActivity());
    }

    public void setAutoConnectSwitch() {
        // Reads the stored auto-connect mode so the switch matches it when the view is built.
        swAutoConnect.setChecked(preferences.getAutoConnectMode());
    }

    public void setOrientationDisplay() {
        // Exactly one indicator is lit at a time: right-handed turns the right one on and the left
        // off, and vice versa.
        if(preferences.getIsRightHanded()) {
            vOrientationIndicatorLeft.setBackgroundColor(getResources().getColor(R.color.IndicatorOff));
            vOrientationIndicatorRight.setBackgroundColor(getResources().getColor(R.color.IndicatorOn));
        } else {
            vOrientationIndicatorLeft.setBackgroundColor(getResources().getColor(R.color.IndicatorOn));
            vOrientationIndicatorRight.setBackgroundColor(getResources().getColor(R.color.IndicatorOff));
        }
    }

    public void setSelectedCollarDisplay() {
        String collarAddr = preferences.getSelectedDeviceAddr();
        // A null and an empty address both mean no collar is selected, and both fields are
        // blanked.
        if (collarAddr == null || collarAddr.isEmpty()) {
            // No collar selected, so clear the fields; otherwise show the collar ID
            tvSelectedCollarAddr.setText("");
            tvSelectedCollarName.setText("");
        } else {
            // The address field shows the collar ID built from the stored serial number, not the
            // device address itself.
            tvSelectedCollarAddr.setText(CollarFormatter.collarId(preferences.getSelectedSerialNumber()));
            // The name field is the pin_label string followed directly by the stored pin for the
            // selected address; the format adds no separator between them.
            tvSelectedCollarName.setText(String.format(Locale.getDefault(), "%s%s",getActivity().getString(R.string.pin_label), preferences.getPinForCollar(preferences.getSelectedDeviceAddr())));
        }
    }

    public void setVersionNumber() {
        // Returns early when detached, because the package manager and string lookups below need
        // the activity.
        if (getActivity() == null) {
            return;
        }
        String versionString;

        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The version name gets a v prefix, so a versionName of 3.1 displays as v3.1.
            versionString = "v" + pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup throws, the label falls back to the could_not_determine string
            // rather than staying blank.
            versionString = getActivity().getString(R.string.could_not_determine);
        }
        tvVersion.setText(versionString);
    }

    public void setPrimaryCorrectionDisplay() {
        // Each radio is compared against the stored code on its own, so a stored value outside 1
        // to 3 leaves all three radios shown as off.
        if (preferences.getButtonLayout() == Preferences.BUTTON_LAYOUT_TONE) {
            ivTone.setImageResource(R.drawable.radio_button_on);
        } else {
            ivTone.setImageResource(R.drawable.radio_button_off);
        }

        if (preferences.getButtonLayout() == Preferences.BUTTON_LAYOUT_VIBRATE) {
            ivVibrate.setImageResource(R.drawable.radio_button_on);
        } else {
            ivVibrate.setImageResource(R.drawable.radio_button_off);
        }

        if (preferences.getButtonLayout() == Preferences.BUTTON_LAYOUT_STATIC) {
            ivStatic.setImageResource(R.drawable.radio_button_on);
        } else {
            ivStatic.setImageResource(R.drawable.radio_button_off);
        }
    }

    //==================================================================================================================
    // Signal

    private String getStringSignal(int rssi) {
        // getString needs an attached context; when detached an empty string is returned, which
        // blanks the signal label.
        if (getContext() == null) {
            return "";
        }

        // CollarUtils.getSignalType maps the RSSI to a category name; any category other than good
        // or medium, that is weak or unknown, falls through to the low label.
        switch (CollarUtils.getSignalType(rssi)) {
            case CollarUtils.SIGNAL_TYPE_GOOD:
                return getString(R.string.signal_good);

            case CollarUtils.SIGNAL_TYPE_MEDIUM:
                return getString(R.string.signal_medium);

            default:
                return getString(R.string.signal_low);
        }
    }

    /**
     * Must only be called after onCreateView, since tvSignalStrengthValue is assigned in initUi.
     */
    public void renderSignalStrength(int rssi) {
        tvSignalStrengthValue.setText(getStringSignal(rssi));
    }
}
