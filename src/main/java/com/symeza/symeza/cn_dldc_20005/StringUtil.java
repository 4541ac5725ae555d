/*
 * Tells whether a string is null or has no characters.
 */
package com.symeza.symeza.cn_dldc_20005;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
