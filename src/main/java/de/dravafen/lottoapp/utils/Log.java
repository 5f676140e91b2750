/*
 * Routes the app's log calls to the Android system log. Every message is dropped until initialize
 * has stored a prefix made from the package name. After that, each call logs under that prefix
 * followed by the caller's tag.
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;

/**
 * The app's logging. Nothing is written before initialize(Context), which LottoApplication calls
 * once the properties are loaded; from then on every message goes to the system log under the
 * app's package name and the caller's tag.
 */
public class Log {

	/**
	 * Null until initialize. Each method checks it, so earlier calls are dropped without notice.
	 */
	private static String cPrefix = null;

	public static void initialize(Context pContext) {
		// With package a.b, the tag "MainActivity" is logged as "a.b.MainActivity".
		cPrefix = pContext.getPackageName() + ".";
	}

	public static void d(String pTag, String pMessage) {
		if (cPrefix != null) android.util.Log.d(cPrefix + pTag, pMessage);
	}

	public static void d(String pTag, String pMessage, Throwable pThrowable) {
		if (cPrefix != null) android.util.Log.d(cPrefix + pTag, pMessage, pThrowable);
	}

	public static void e(String pTag, String pMessage) {
		if (cPrefix != null) android.util.Log.e(cPrefix + pTag, pMessage);
	}

	public static void e(String pTag, String pMessage, Throwable pThrowable) {
		if (cPrefix != null) android.util.Log.e(cPrefix + pTag, pMessage, pThrowable);
	}

	public static void w(String pTag, String pMessage, Throwable pThrowable) {
		if (cPrefix != null) android.util.Log.w(cPrefix + pTag, pMessage, pThrowable);
	}
}
