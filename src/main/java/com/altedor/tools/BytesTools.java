/*
 * Formats a byte count as text in KB, MB, GB or TB in steps of 1024, with the decimal mark of the
 * default locale.
 */
package com.altedor.tools;

public final class BytesTools {
    public static String format(long bytes) {
        // Below 1024 bytes the value still shows in KB with two decimals, so 512 becomes "0.50
        // KB".
        if (bytes < 1024) {
            return String.format("%.2f", (double) bytes / 1024) + " KB";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f", (double) bytes / 1024) + " KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f", (double) bytes / (1024 * 1024)) + " MB";
        } else if (bytes < 1024L * 1024 * 1024 * 1024) {
            return String.format("%.1f", (double) bytes / (1024 * 1024 * 1024)) + " GB";
        }

        return String.format("%.1f", (double) bytes / (1024L * 1024 * 1024 * 1024)) + " TB";
    }
}
