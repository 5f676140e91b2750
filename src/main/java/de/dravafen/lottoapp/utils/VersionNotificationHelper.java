/*
 * Looks up this app version's entries in notification/versionnotifications. The version name is
 * read once, when the helper is built, and each question reads the property store afresh. For
 * version "2.1", the keys are "2.1.text" and "2.1.proceed".
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;

/**
 * Reads the downloaded notification/versionnotifications for this app's version: the notice
 * under "&lt;version name&gt;.text" (HTML) and, under "&lt;version name&gt;.proceed", whether this
 * version may still be used ("false" ends it).
 */
public class VersionNotificationHelper {

	private static final String cFILE = "notification/versionnotifications";

	private final String iVersion;

	public VersionNotificationHelper(Context pContext) {
		iVersion = BaseUtils.getAppVersionName(pContext);
	}

	public boolean hasVersionNotifications() {
		// True as soon as a text exists for this version, whatever it holds.
		return !getNotificationText().equals(PropertyManager.cKEY_NOT_EXIST);
	}

	public String getNotificationText() {
		return PropertyManager.getInstance(null).getProperty(cFILE, iVersion + ".text");
	}

	public boolean canProceed() {
		// Only an exact "false" stops. A missing key returns the missing marker and allows going
		// on.
		return !PropertyManager.getInstance(null).getProperty(cFILE, iVersion + ".proceed").equals("false");
	}
}
