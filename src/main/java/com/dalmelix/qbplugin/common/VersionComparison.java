package com.dalmelix.qbplugin.common;

/**
 * Compares dotted version numbers part by part as numbers. A missing part counts as 0, and the
 * version ends at its first character that is neither a digit nor a dot, so "8.0.0-rc.1" reads
 * as 8.0.0.
 */
public class VersionComparison {
    public static boolean isGreaterThanOrEqualTo(String version, String other) {
        String[] parts = version.replaceFirst("[^0-9.].*", "").split("\\.");
        String[] otherParts = other.replaceFirst("[^0-9.].*", "").split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int compared = Long.compare(part(parts, i), part(otherParts, i));
            if (compared != 0) {
                return compared > 0;
            }
        }
        return true;
    }

    private static long part(String[] parts, int index) {
        return index < parts.length && parts[index].length() > 0 ? Long.parseLong(parts[index]) : 0;
    }
}
