/*
 * Commands the main fragment sends out: connect, paired start and stop calls for static, vibration
 * and tone, and intensity steps.
 */
package net.rensatix.blecollar3.presentation.main;

interface MainFragmentListener
{
   public void onClickConnect();
   public void onStartContinuousStatic();
   public void onStopContinuousStatic();
   public void onChangeLevel(Boolean increment, Integer currentStaticButtonValue);
   public void onStartContinuousVibration();
   public void onStopContinuousVibration();
   public void onStartContinuousTone();
   public void onStopContinuousTone();
}
