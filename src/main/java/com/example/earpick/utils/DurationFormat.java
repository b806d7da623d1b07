/*
 * Formats seconds as minutes and seconds, zero-padding each below 10, so 125 gives "02:05";
 * minutes are not wrapped into hours, so 3725 gives "62:05".
 */
package com.example.earpick.utils;

public class DurationFormat {

    public static String formatDuration(long durationInSeconds) {
        long remainSeconds = durationInSeconds % 60;
        long minutes = durationInSeconds / 60;
        return (minutes < 10 ? "0" + minutes : minutes) + ":" + (remainSeconds < 10 ? "0" + remainSeconds : remainSeconds);
    }
}
