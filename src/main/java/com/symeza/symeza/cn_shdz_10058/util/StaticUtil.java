/*
 * Static alert state that lives as long as the process, so the tests zero both fields before each
 * run.
 */
package com.symeza.symeza.cn_shdz_10058.util;

public class StaticUtil {

    /**
     * When the location-error sound last played, in ms.
     */
    public static long lastTimeForUpdateLocationError = 0;
    public static int update_location_error_sound_played_count = 0;
}
