/*
 * Maps a received signal strength in dBm to one of four signal labels.
 */
package net.rensatix.blecollar3.presentation.utility;

public class CollarUtils {
    public static final String SIGNAL_TYPE_GOOD = "good";
    public static final String SIGNAL_TYPE_MEDIUM = "medium";
    public static final String SIGNAL_TYPE_WEAK = "weak";
    public static final String SIGNAL_TYPE_UNKNOWN = "unknown";

    public static String getSignalType(int rssi) {
        String signalType;
        // The checks run in order: -101 or lower is weak, -100 to -71 is medium, exactly 1 is
        // unknown, and anything else, including 0 and other positive values, is good.
        if (rssi <= -101){
            signalType = SIGNAL_TYPE_WEAK;
        } else if (rssi <= -71){
            signalType = SIGNAL_TYPE_MEDIUM;
        } else if (rssi == 1){
            signalType = SIGNAL_TYPE_UNKNOWN;
        } else {
            signalType = SIGNAL_TYPE_GOOD;
        }
        return signalType;
    }
}
