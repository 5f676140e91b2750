/*
 * Claims URLs marked for outside viewing and hands them, with the linktype marker removed, to
 * whichever app answers a view intent.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

/**
 * extracts URLs with linktype=external, sends to Browser or similar
 */
public class OpenInBrowserURLAction implements URLAction {

	private Context iContext = null;
	
	public OpenInBrowserURLAction(Context pContext) {
		iContext = pContext.getApplicationContext();
	}

	@Override
	public boolean checkURL(String pURL) {
		Log.e("", "Checking URL for linktype=external: " + pURL);
		// This is a plain substring test, so a URL containing either fragment anywhere qualifies.
		boolean externalLinktype = pURL.contains("view=1") || pURL.contains("linktype=external"); 
		return externalLinktype;
	}

	@Override
	public void action(String pURL) {
		Intent lIntent = new Intent(Intent.ACTION_VIEW);
		lIntent.setData(Uri.parse(linktWithLinkTypeRemoved(pURL)));
		// This flag is needed because the activity is started from the application context, which
		// has no task of its own.
		lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iContext.startActivity(lIntent);
	}
	/**
	 * remove linktype=external from URL
	 * 
	 * @param pURL
	 * @return
	 */
	private String linktWithLinkTypeRemoved(String pURL) {
		// The branch order keeps the query string well formed, e.g. "a?linktype=external&b=2"
		// becomes "a?b=2" and "a?c=1&linktype=external" becomes "a?c=1". A URL without the marker
		// is returned unchanged.
		if(pURL.contains("?linktype=external&")) {
			pURL = pURL.replace("linktype=external&", "");
		} else if(pURL.contains("?linktype=external")) {
			pURL = pURL.replace("?linktype=external", "");
		} else if(pURL.contains("&linktype=external")) {
			pURL = pURL.replace("&linktype=external", "");
		}  else if(pURL.contains("linktype=external")) {
			pURL = pURL.replace("linktype=external&", "");
		}
		return pURL;
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		return true;
	}

}
