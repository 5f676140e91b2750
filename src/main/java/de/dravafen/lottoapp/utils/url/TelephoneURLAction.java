/*
 * Hands tel: links to the phone dialer instead of letting the web view load them.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

public class TelephoneURLAction implements URLAction {

	private Context iContext = null;

	public TelephoneURLAction(Context pContext) {
		iContext = pContext.getApplicationContext();
	}

	@Override
	public boolean checkURL(String pURL) {
		// The prefix test is case-sensitive, so only a lower-case "tel:" qualifies.
		if (pURL.startsWith("tel:")) {
			return true;
		}
		return false;
	}

	@Override
	public void action(String pURL) {
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(pURL));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iContext.startActivity(intent);
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		return true;
	}

}
