/*
 * Writes straight to the Android system log under the caller's tag. Unlike Log, it has no check
 * that drops messages before initialization.
 */
package de.dravafen.lottoapp.utils;

/**
 * Logging of the push receipt, which runs in the receiver and the service whether or not the
 * app's own Log has been initialized.
 */
public class AppLog {

	public static void info(String pTag, String pMessage) {
		android.util.Log.i(pTag, pMessage);
	}

	public static void error(String pTag, String pMessage, Throwable pThrowable) {
		android.util.Log.e(pTag, pMessage, pThrowable);
	}
}
