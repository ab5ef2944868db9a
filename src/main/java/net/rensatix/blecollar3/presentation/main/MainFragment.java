/*
 * Shows the collar remote dashboard. It has a disconnected panel with a connect button and a
 * connected panel with three large correction buttons (static, vibration, tone), an intensity
 * increment control and a battery badge. Touches on the buttons are mapped through the stored
 * button layout to start and stop calls on MainFragmentListener, and first-time touches show help
 * overlays instead. Device callbacks (the processOn methods) switch to the UI thread with
 * runOnUiThread before touching views. A safety cutoff shows a dialog and blocks static starts
 * until a Timer task clears the flag. onCreateView must run initUiElements before any other view
 * method is called.
 */
package net.rensatix.blecollar3.presentation.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.domain.preferences.Preferences;
import net.rensatix.blecollar3.presentation.base.RscFragment;
import net.rensatix.blecollar3.presentation.increment_view.IncrementView;
import net.rensatix.blecollar3.presentation.increment_view.IncrementViewListener;
import net.rensatix.blecollar3.presentation.utility.ButtonPositioners;
import net.rensatix.blecollar3.presentation.utility.DialogHelper;
import net.rensatix.blecollar3.presentation.utility.SDTAnalytics;

public class MainFragment extends RscFragment
{
   /**
    * Delay in milliseconds before the scheduled StopSafetyCutoffTask clears
    * isSafetyCutoffTimeoutActive, so static starts stay blocked for this long after a cutoff.
    */
   private static final  long   safetyCutoffTime         = 5250L;
   /**
    * Values passed to setScreenMode, which has cases only for CONNECTED and DISCONNECTED, so any
    * other value leaves both panels as they are.
    */
   public static final   int    SCREEN_MODE_DISCONNECTED = 0;
   public static final   int    SCREEN_MODE_CONNECTED    = 1;
   public static final   int    SCREEN_MODE_CONNECTING   = 2;
   private static final  String ME_TAG                   = "MF";
   private static final  String TAG                      = "MainFragment";

  // -- -- -- -- --
  // Global Variables
  // -- -- -- -- --
   public Fragment        self = this;

   // UI Elements
   private LinearLayout     llNotConnected, llLayoutHolder;
   private RelativeLayout   rlConnected;
   /**
    * The command each of these three buttons sends depends on the stored button layout;
    * setButtonImages and CorrectionButtonsOnTouchListener use the same layout-to-role mapping.
    */
   private Button           bPrimary, bSecondary, bTertiary,
                            bConnect;
   private IncrementView    staticIncrementView;
   private TextView         tvBatteryIndicator,
                            tvNotConnectedMessage;
   private View             vIncControlBackground,
                            vStaticButtonBackground;

   // Other Global Variables
   private CorrectionButtonsOnTouchListener correctionButtonsOnTouchListener;
   /**
    * Last percentage given to processOnBatteryRead, written only inside a UI-thread runnable and
    * read by displayBatteryLevel and the battery toast; it is 0 until the first reading arrives.
    */
   private int                              batteryLevel;
   private StopSafetyCutoffTask             stopSafetyCutoffTask;
   /**
    * One Timer serves every cutoff; its tasks run on the timer's own background thread, not the UI
    * thread.
    */
   private final Timer                      timer = new Timer();
   /**
    * While true, ACTION_DOWN on the static button does not call onStartContinuousStatic; it is set
    * on the UI thread in processOnSafetyCutoff and cleared on the timer thread.
    */
   private volatile boolean                 isSafetyCutoffTimeoutActive = false;
   /**
    * Receives the commands; the connect and touch paths check it for null, but the increment
    * control callbacks call it directly, so it must be set before that control is pressed.
    */
   public MainFragmentListener              listener;

   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.fragment_main, container, false);

      // Fields are looked up before the view is returned, so later calls such as setScreenMode
      // find them set.
      this.initUiElements(view);

      mobileLogger.logDebugEvent(this, "onCreateView");

      return view;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // The timer thread would otherwise outlive this fragment.
      timer.cancel();
   }

   @Override
   public void onActiveFragment()
   {
      super.onActiveFragment();
      // Reports a screen view under "dashboard_remote" each time this fragment becomes the active
      // one.
      SDTAnalytics.getInstance().trackScreen("dashboard_remote");
   }

   private void initUiElements(View v)
   {
      llLayoutHolder         = v.findViewById(R.id.layout_holder);
      rlConnected            = v.findViewById(R.id.connected_layout);
      llNotConnected         = v.findViewById(R.id.not_connected_layout);
      bPrimary               = v.findViewById(R.id.button_stimulation);
      bSecondary             = v.findViewById(R.id.button_vibrate);
      bTertiary              = v.findViewById(R.id.button_tone);
      bConnect               = v.findViewById(R.id.button_connect);
      staticIncrementView    = v.findViewById(R.id.stimulation_intensity_increment_view);
      tvBatteryIndicator     = v.findViewById(R.id.battery_indicator);
      vIncControlBackground  = v.findViewById(R.id.increment_control_background);
      vStaticButtonBackground= v.findViewById(R.id.static_button_background);
      tvNotConnectedMessage  = v.findViewById(R.id.not_connected_message);

      bConnect.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            onClick_Connect(view);
         }
      });

      tvBatteryIndicator.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            onClick_BatteryIndicator(view);
         }
      });

      // A single listener instance serves all three buttons and tells them apart by comparing the
      // touched view with the fields.
      this.correctionButtonsOnTouchListener = new CorrectionButtonsOnTouchListener();
      bPrimary.setOnTouchListener(correctionButtonsOnTouchListener);
      bTertiary.setOnTouchListener(correctionButtonsOnTouchListener);
      bSecondary.setOnTouchListener(correctionButtonsOnTouchListener);

      // -- -- --
      // For the static button version
      // -- -- --
      staticIncrementView.setValue(preferences.getStimulationIntensity());
      // On the first press of either arrow, the help overlay is shown and false is returned
      // instead of sending a level; the flag is cleared first, so only that one press is
      // intercepted.
      staticIncrementView.setIncrementViewListener(new IncrementViewListener()
      {
         @Override
         public boolean onIncrementButtonPressed()
         {
            if(preferences.getIsFirstTimeIncrementControl())
            {
               preferences.setIsFirstTimeIncrementControl(false);
               navigator.launchIncrementControlHelpOverlay(self);
               return false;
            }

            // Sends true for a step up together with the value read from the control at the time
            // of the press.
            listener.onChangeLevel(true, staticIncrementView.getValue());
            return true;
         }

         @Override
         public boolean onDecrementButtonPressed()
         {
            if(preferences.getIsFirstTimeIncrementControl())
            {
               preferences.setIsFirstTimeIncrementControl(false);
               navigator.launchIncrementControlHelpOverlay(self);
               return false;
            }

            listener.onChangeLevel(false, staticIncrementView.getValue());
            return true;
         }

         @Override
         public void onValueChanged(int newValue)
         {
            // Persisting every new value lets the next onCreateView restore it through setValue.
            preferences.setStimulationIntensity(newValue);
         }
      });

   }

   /*******************************/
   public void setButtonLayout()
   {
      mobileLogger.logDebugEvent(this, "setButtonLayout");

      boolean isRightHanded = preferences.getIsRightHanded();
      int buttonLayout = preferences.getButtonLayout();

      // Sizes come from the laid-out holder; Android reports 0 before the first layout pass, so
      // the positioners get correct sizes only once layout has happened.
      int containerWidth = llLayoutHolder.getWidth();
      int containerHeight = llLayoutHolder.getHeight();

      ButtonPositioners.positionPrimaryButton(bPrimary, vStaticButtonBackground, containerWidth, containerHeight, buttonLayout);
      ButtonPositioners.positionSecondaryButton(bSecondary, vStaticButtonBackground, containerWidth, containerHeight, buttonLayout);
      ButtonPositioners.positionTertiaryButton(bTertiary, containerWidth, containerHeight, isRightHanded);
      ButtonPositioners.positionIncrementControl(staticIncrementView, vIncControlBackground, containerWidth, containerHeight, isRightHanded, buttonLayout);
      setButtonImages();
   }

   private void setButtonImages()
   {
      int buttonLayout = preferences.getButtonLayout();

      // Layout 1 gives primary static, secondary vibration, tertiary tone; layout 2 gives primary
      // vibration, secondary static, tertiary tone; any other value, such as 3, gives primary
      // tone, secondary static, tertiary vibration.
      switch (buttonLayout)
      {
         case Preferences.BUTTON_LAYOUT_STATIC:
            bPrimary.setBackgroundResource(R.drawable.stim_large);
            bSecondary.setBackgroundResource(R.drawable.vib_large);
            bTertiary.setBackgroundResource(R.drawable.tone_large);
            break;

         case Preferences.BUTTON_LAYOUT_VIBRATE:
            bPrimary.setBackgroundResource(R.drawable.vib_large);
            bSecondary.setBackgroundResource(R.drawable.stim_large);
            bTertiary.setBackgroundResource(R.drawable.tone_large);
            break;

         default:
            bPrimary.setBackgroundResource(R.drawable.tone_large);
            bSecondary.setBackgroundResource(R.drawable.stim_large);
            bTertiary.setBackgroundResource(R.drawable.vib_large);
            break;
      }
   }

   public void setScreenMode(int mode)
   {
      mobileLogger.logDebugEvent(this, "setScreenMode: " + mode);

      switch (mode)
      {
         case SCREEN_MODE_CONNECTED:
            // The buttons are positioned before the connected panel is made visible.
            setButtonLayout();
            rlConnected.setVisibility(View.VISIBLE);
            llNotConnected.setVisibility(View.GONE);
            break;

         case SCREEN_MODE_DISCONNECTED:
            rlConnected.setVisibility(View.GONE);
            llNotConnected.setVisibility(View.VISIBLE);

            Activity a = getActivity();
            // Skips the message when the fragment is not attached or the views were never looked
            // up.
            if (a != null && tvNotConnectedMessage != null)
            {
               tvNotConnectedMessage.setText(a.getString(R.string.currConnected));
            }
            break;
      }
   }

   /*******************************/
   public void onClick_Connect(View v)
   {
      if (this.listener != null)
      {
         this.listener.onClickConnect();
      }
   }

   /*******************************/
   public void onClick_BatteryIndicator(View v)
   {
      Activity activity = this.getActivity();
      if(activity == null) { return; }

      // For example, with batteryLevel 45 the toast reads the battery label followed by ": 45%";
      // the doubled percent sign in the format prints one literal percent sign.
      Toast.makeText(activity,
                     String.format(Locale.getDefault(),
                                   "%s: %d%%",
                                   activity.getString(R.string.battery_label),
                                   batteryLevel),
                     Toast.LENGTH_LONG)
           .show();
   }

   /*******************************/
   private void showSafetyCutoffDialog()
   {
      final Activity activity = getActivity();
      if(activity == null) { return; }

      mobileLogger.logDebugEvent(this, "showSafetyCutoffDialog");

      // Both dialogs use the light device theme and are shown through DialogHelper, not by calling
      // show on the dialog directly.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

      builder.setTitle(R.string.cutoff);
      builder.setMessage(R.string.cutoffMsg);

      builder.setPositiveButton(activity.getString(R.string.word_ok),
                                new DialogInterface.OnClickListener()
                                {
                                   public void onClick(DialogInterface dialog, int id)
                                   {
                                      // The only button just cancels the dialog; the lockout does
                                      // not depend on it and is ended by the timer alone.
                                      dialog.cancel();
                                   }
                                });

      AlertDialog dialog = builder.create();
      DialogHelper.getInstance().show(activity, dialog);
   }

   public void showBluetoothNotEnabledDialog()
   {
      final Activity activity = getActivity();
      if(activity == null) { return; }

      mobileLogger.logDebugEvent(this, "showBluetoothNotEnabledDialog");

      AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

      builder.setTitle(R.string.BTUnavail);
      builder.setMessage(R.string.BTUnavailLong);

      // The acknowledgement is placed in the negative button slot, and it only cancels the dialog.
      builder.setNegativeButton(activity.getString(R.string.word_ok),
                                new DialogInterface.OnClickListener()
                                {
                                   public void onClick(DialogInterface dialog, int id)
                                   {
                                      dialog.cancel();
                                   }
                                });

      AlertDialog dialog = builder.create();
      DialogHelper.getInstance().show(activity, dialog);
   }

   // -- -- -- -- --
   //  Private Methods
   // -- -- -- -- --
   // Set the icon for the given value to the battery image
   private void displayBatteryLevel()
   {
      mobileLogger.logDebugEvent(this, "displayBatteryLevel");

      int badgeImage;

      // Checked from the top threshold down, so the first match wins: 72 gives battery_75, 15
      // gives battery_25, 14 gives battery_1, and 2 or a negative value gives battery_0.
      if (batteryLevel >= 90)
         badgeImage = R.drawable.battery_100;
      else if (batteryLevel >= 60)
         badgeImage = R.drawable.battery_75;
      else if (batteryLevel >= 30)
         badgeImage = R.drawable.battery_50;
      else if (batteryLevel >= 15)
         badgeImage = R.drawable.battery_25;
      else if (batteryLevel >= 3)
         badgeImage = R.drawable.battery_1;
      else
         badgeImage = R.drawable.battery_0;

      tvBatteryIndicator.setBackgroundResource(badgeImage);
   }

   /*******************************/
   public void processOnBatteryRead(final int batteryLevel)
   {
      mobileLogger.logDebugEvent(this, "processOnBatteryRead");

      Activity a = this.getActivity();
      // When the fragment is detached the reading is dropped and batteryLevel keeps its previous
      // value.
      if(a == null) { return; }

      a.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // The field is assigned inside the runnable, so batteryLevel changes only on the UI
            // thread, in step with the badge redraw.
            MainFragment.this.batteryLevel = batteryLevel;
            displayBatteryLevel();
         }
      });
   }

   /*******************************/
   public void processOnSafetyCutoff()
   {
      mobileLogger.logDebugEvent(this, "processOnSafetyCutoff");
      Activity a = this.getActivity();
      // When detached, neither the dialog nor the lockout happens, so static starts are not
      // blocked for this cutoff.
      if(a == null) { return; }

      a.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            showSafetyCutoffDialog();

            // Each cutoff creates and schedules a new task on the same timer; the flag goes back
            // to false when a scheduled task runs.
            isSafetyCutoffTimeoutActive = true;
            stopSafetyCutoffTask = new StopSafetyCutoffTask();
            timer.schedule(stopSafetyCutoffTask, safetyCutoffTime);
         }
      });
   }

   /*******************************/
   public void processOnDeviceConnect()
   {
      mobileLogger.logDebugEvent(this, "processOnDeviceConnect");

      // requireActivity throws IllegalStateException when the fragment is not attached, unlike the
      // battery and cutoff paths, which return silently.
      this.requireActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            setScreenMode(SCREEN_MODE_CONNECTED);
         }
      });
   }

   /*******************************/
   public void processOnDeviceDisconnected()
   {
      mobileLogger.logDebugEvent(this, "processOnDeviceDisconnected");
      this.requireActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            setScreenMode(SCREEN_MODE_DISCONNECTED);
         }
      });
   }


   // -- -- -- -- --
   // Extension Classes
   // -- -- -- -- --
   // Ends the lockout of the static button after a safety cutoff
   private class StopSafetyCutoffTask extends TimerTask
   {
      /**
       * Runs on the Timer thread; synchronized locks this task object, not the fragment, and the
       * flag is written without any other locking.
       */
      public synchronized void run()
      {
         mobileLogger.logDebugEvent(this, "run");
         isSafetyCutoffTimeoutActive = false;
      }
   }

   /*******************************/
   public class CorrectionButtonsOnTouchListener implements View.OnTouchListener
   {
      /**
       * Button bounds are captured at ACTION_DOWN from its width and height, in the view's own
       * coordinates as the touch events are, and are reused for later events of the same gesture.
       */
      Rect rect = new Rect(0, 0, 0, 0);

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
         // The layout is read again on every event, so the start and stop branches pick the same
         // command only if the layout is unchanged during the gesture.
         int currentLayout = preferences.getButtonLayout();

         // Each of the three blocks below picks one command from the view and the layout; for
         // example, with layout 2 a press on bSecondary goes to the static block and a press on
         // bPrimary goes to the vibration block.
         if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
         {
            rect = new Rect(0, 0, view.getWidth(), view.getHeight());

            if ((view == bPrimary && currentLayout == Preferences.BUTTON_LAYOUT_STATIC)
                || (view == bSecondary && currentLayout == Preferences.BUTTON_LAYOUT_VIBRATE)
                || (view == bSecondary && currentLayout == Preferences.BUTTON_LAYOUT_TONE))
            {
               view.setBackgroundResource(R.drawable.stim_large_down);

               // On a first-time press the overlay is launched and the flag is cleared, so no
               // start is sent for that press.
               if(preferences.getIsFirstTimeStaticButton())
               {
                  SDTAnalytics.getInstance().trackTutorialEvent("tutorial_static", "Tutorial -> Command -> Static", "mainscreen");
                  navigator.launchStaticButtonHelpOverlay(self);
                  preferences.setIsFirstTimeStaticButton(false);
               }
               else if (!isSafetyCutoffTimeoutActive && listener != null)
               {
                  listener.onStartContinuousStatic();
               }
            }

            if ((view == bPrimary && currentLayout == Preferences.BUTTON_LAYOUT_VIBRATE)
                || (view == bSecondary && currentLayout == Preferences.BUTTON_LAYOUT_STATIC)
                || (view == bTertiary && currentLayout == Preferences.BUTTON_LAYOUT_TONE))
            {
               view.setBackgroundResource(R.drawable.vib_large_down);

               if(preferences.getIsFirstTimeVibrateButton())
               {
                  SDTAnalytics.getInstance().trackTutorialEvent("tutorial_vibration", "Tutorial -> Command -> Vibration", "mainscreen");
                  navigator.launchVibrateButtonHelpOverlay(self);
                  preferences.setIsFirstTimeVibrateButton(false);
               }
               else if(listener != null)
               {
                  listener.onStartContinuousVibration();
               }
            }

            if ((view == bPrimary && currentLayout == Preferences.BUTTON_LAYOUT_TONE)
                || (view == bTertiary && currentLayout == Preferences.BUTTON_LAYOUT_STATIC)
                || (view == bTertiary && currentLayout == Preferences.BUTTON_LAYOUT_VIBRATE))
            {
               view.setBackgroundResource(R.drawable.tone_large_down);

               if(preferences.getIsFirstTimeToneButton())
               {
                  SDTAnalytics.getInstance().trackTutorialEvent("tutorial_tone", "Tutorial -> Command -> Tone", "mainscreen");
                  navigator.launchToneButtonHelpOverlay(self);
                  preferences.setIsFirstTimeToneButton(false);
               }
               else if(listener != null)
               {
                  listener.onStartContinuousTone();
               }
            }
         }
         // Checked for every event, including the ACTION_DOWN just handled, so a down event that
         // already lies outside rect's vertical range also takes a release branch.
         if (isButtonReleased(view, motionEvent, rect))
         {
            if ((view == bPrimary && currentLayout == Preferences.BUTTON_LAYOUT_STATIC)
                || (view == bSecondary && currentLayout == Preferences.BUTTON_LAYOUT_VIBRATE)
                || (view == bSecondary && currentLayout == Preferences.BUTTON_LAYOUT_TONE))
            {
               view.setBackgroundResource(R.drawable.stim_large);

               // On release the first-time flag is normally already cleared by the down event, so
               // stop is sent whether or not a start was sent for this press.
               if(preferences.getIsFirstTimeStaticButton())
               {
                  SDTAnalytics.getInstance().trackTutorialEvent("tutorial_static", "Tutorial -> Command -> Static", "mainscreen");
                  preferences.setIsFirstTimeStaticButton(false);
               }
               else if (listener != null)
               {
                  listener.onStopContinuousStatic();
               }
            }

            if ((view == bPrimary && currentLayout == Preferences.BUTTON_LAYOUT_VIBRATE)
                || (view == bSecondary && currentLayout == Preferences.BUTTON_LAYOUT_STATIC)
                || (view == bTertiary && currentLayout == Preferences.BUTTON_LAYOUT_TONE))
            {
               view.setBackgroundResource(R.drawable.vib_large);

               if(preferences.getIsFirstTimeVibrateButton())
               {
                  preferences.setIsFirstTimeVibrateButton(false);
               }
               else if (listener != null)
               {
                  listener.onStopContinuousVibration();
               }
            }

            if ((view == bPrimary && currentLayout == Preferences.BUTTON_LAYOUT_TONE)
                || (view == bTertiary && currentLayout == Preferences.BUTTON_LAYOUT_STATIC)
                || (view == bTertiary && currentLayout == Preferences.BUTTON_LAYOUT_VIBRATE))
            {
               view.setBackgroundResource(R.drawable.tone_large);

               if(preferences.getIsFirstTimeToneButton())
               {
                  preferences.setIsFirstTimeToneButton(false);
               }
               else if(listener != null)
               {
                  listener.onStopContinuousTone();
               }
            }
         }
         // Returning false leaves the event unconsumed, so the Button's own touch handling still
         // runs.
         return false;
      }

      private boolean isButtonReleased(View view, MotionEvent motionEvent, Rect rect)
      {
         // A release is an up, a cancel, a move outside rect horizontally, or any event whose Y is
         // outside rect, since the Y tests are not tied to ACTION_MOVE; for example, with a button
         // 300 high, any event at Y 350 counts.
         return motionEvent.getAction() == MotionEvent.ACTION_UP
                 || motionEvent.getAction() == MotionEvent.ACTION_CANCEL
                 || (motionEvent.getAction() == MotionEvent.ACTION_MOVE && (motionEvent.getX() < rect.left || motionEvent.getX() > rect.right))
                 || motionEvent.getY() < rect.top || motionEvent.getY() > rect.bottom;
      }

   }
}
