/*
 * Turns a collar serial number into a short "#"-prefixed label. Serials containing a colon go
 * through HashMaker.PartialSHA1 with length 4, and others keep their last four characters. A null
 * serial or one under four characters gives an empty string.
 */
package net.rensatix.blecollar3.domain.collar;

import net.rensatix.blecollar3.data.strings.HashMaker;

public abstract class CollarFormatter {
    public static String collarId(String serialNumber) {
        return serialNumber != null && serialNumber.length() >= 4
            ? String.format("#%s", serialNumber.contains(":") ? HashMaker.PartialSHA1(serialNumber, 4) : serialNumber.substring(serialNumber.length() - 4))
            : "";
    }
}
