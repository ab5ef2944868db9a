/*
 * Events that CollarCommander forwards to its owner: connection results, PIN and authorization
 * outcomes, battery and RSSI readings, the static safety cutoff and a request to reconnect.
 */
package net.rensatix.blecollar3.domain.ble;

public interface IHandleCollarCommanderEvents {
    void onBatteryRead(int batteryLevel);
    void onAuthorizationSucceeded(String authCode);
    void onAuthorizationFailed();
    void onConnectionSucceeded();
    void onConnectionAttemptFailed();
    void onConnectionAttemptTimedOut();
    void onDeviceDisconnected();
    void onSafetyCutoff();
    void onPinWriteSucceeded();
    void onPinWriteFailed();
    void onAuthorizationLockedOut();
    void onNoPinDetected();
    void onPinDetected();
    void onReadRssi(int rssi, int status);
    void onRequireReconnect();
}
