/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.common.utils;

public class StringUtilities {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNonEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}
