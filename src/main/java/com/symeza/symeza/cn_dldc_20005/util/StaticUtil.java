/*
 * Static values shared across the app for timing location-update errors and counting their sounds.
 */
package com.symeza.symeza.cn_dldc_20005.util;

public class StaticUtil {

	public static long lastTimeForUpdateLocationError = 0L;
	public static int update_location_error_sound_played_count = 0;
}
