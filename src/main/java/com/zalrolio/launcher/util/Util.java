/*
 * Formats byte counts in base-1024 units.
 */
package com.zalrolio.launcher.util;

import java.util.Locale;

public final class Util {
    private Util() {}

    /** 512 gives "512 B", 1536 gives "1.5 KB", 5 * 1024 * 1024 gives "5.0 MB". */
    public static String bytesIntoHumanReadable(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // The loop stops at TB, so 3 * 1024^5 bytes gives "3072.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
