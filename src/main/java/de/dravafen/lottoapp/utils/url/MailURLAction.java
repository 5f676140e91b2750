/*
 * Hands mailto: links to a mail app through ACTION_SENDTO and keeps the web view from loading
 * them.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

/**
 * mailto: links go to a mail app.
 */
public class MailURLAction implements URLAction {

	private Context iContext = null;

	public MailURLAction(Context pContext) {
		iContext = pContext.getApplicationContext();
	}

	@Override
	public boolean checkURL(String pURL) {
		// Case-sensitive, so "MAILTO:" does not match.
		return pURL.startsWith("mailto:");
	}

	@Override
	public void action(String pURL) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(pURL));
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iContext.startActivity(intent);
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		return true;
	}
}
