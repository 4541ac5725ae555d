/*
 * Process-wide static state: the dispatch server address with its fallback order, the signed-in
 * user and a debug flag.
 */
package com.symeza.symeza.cn_dldc_20005;

import java.util.Arrays;
import java.util.List;

public class SymeZaUtil {

	// the dispatch server's socket urls: the primary, then the backup
	private static final List<String> SOCKET_URLS = Arrays.asList(
			"http://127.0.0.1:3000", "http://127.0.0.1:3001");

	public static boolean isDebug = false;

	// the logged-in user, set by the login screen
	public static UserModel userModel = null;

	public static String socketUrl = SOCKET_URLS.get(0);

	/**
	 * True while socketUrl is not the last entry: the primary gives 0 < 1, true; the backup gives
	 * 1 < 1, false.
	 */
	public static boolean couldChangeSocketUrl() {
		return SOCKET_URLS.indexOf(socketUrl) < SOCKET_URLS.size() - 1;
	}

	/**
	 * Only call after couldChangeSocketUrl returns true.
	 */
	public static void changeSocketUrl() {
		socketUrl = SOCKET_URLS.get(SOCKET_URLS.indexOf(socketUrl) + 1);
	}

	/**
	 * Throws NumberFormatException on text that is not a number.
	 */
	public static double stringToDouble(String s) {
		return Double.parseDouble(s);
	}
}
