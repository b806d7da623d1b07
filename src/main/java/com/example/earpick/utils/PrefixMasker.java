/*
 * Strips double quotes from an SSID and returns a fixed masked string when it starts with PREFIX;
 * any other SSID, and null, give null.
 */
package com.example.earpick.utils;

public class PrefixMasker {
    private static final String PREFIX = "Havabbor";

    public static String maskPrefix(String ssid) {
        if (ssid == null) {
            return null;
        }
        String remove = ssid.replace("\"", "");
        if (remove.startsWith(PREFIX)) {
            return "HavabborXXXXXXXX";
        }
        return null;
    }
}
