/*
 * Turns a byte count into a two-decimal size label in US number style.
 */
package com.garvatro.proxy.vpn.tools;

import java.util.Locale;

public class DataFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** A readable size, such as "1.50 GB". */
    public static String format(long bytes) {
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1610612736
        // divides three times to 1.5, giving "1.50 GB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
