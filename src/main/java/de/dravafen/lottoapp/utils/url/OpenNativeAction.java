/*
 * Maps three path fragments to native screens. checkURL reports whether any of the fragments
 * occurs in the URL, and action opens the matching activity. Both methods test the same fragments
 * by substring, so any URL that checkURL accepts starts exactly one activity.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;
import android.content.Intent;

import de.dravafen.lottoapp.GCMOptionsActivity;
import de.dravafen.lottoapp.InfoActivity;
import de.dravafen.lottoapp.WinRequestScannerActivity;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

public class OpenNativeAction implements URLAction {
	
	private static String WINREQUESTSCANNER_URL = "/showBarcodeScannerView";
	private static String WINREQUESTSCANNER_ACTIVITY = "WinRequestScannerActivity";
	
	private static String GCMOPTIONS_URL = "/pushnotification";
	private static String GCMOPTIONS_ACTIVITY = "GCMOptionsActivity";
	
	private static String INFO_URL = "/infoscreen";
	private static String INFO_ACTIVITY = "InfoActivity";
	private Context iContext = null;
	
	@Override
	public boolean checkURL(String pURL) {
		Log.e("NativeAction", "checking url: " + pURL);
		if(pURL.contains(INFO_URL)) {
			return true;
		}
		if(pURL.contains(GCMOPTIONS_URL)) {
			return true;
		}
		if(pURL.contains(WINREQUESTSCANNER_URL)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void action(String pURL) {
		// The checks run in a fixed order, so a URL containing both "/infoscreen" and
		// "/pushnotification" opens only InfoActivity.
		if(pURL.contains(INFO_URL)) {
			Intent intent = new Intent(iContext, InfoActivity.class);
			// The new-task flag is required because the activity is started from the application
			// context rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			iContext.startActivity(intent);
		} else if(pURL.contains(GCMOPTIONS_URL)) {
			Intent intent = new Intent(iContext, GCMOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			iContext.startActivity(intent);
		}else if(pURL.contains(WINREQUESTSCANNER_URL)) {
			Intent intent = new Intent(iContext, WinRequestScannerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			iContext.startActivity(intent);
		} 
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		return true;
	}
	
	/**
	 * action depends on this context to start activities, so it must be set before any URL is
	 * handled.
	 */
	public OpenNativeAction(Context pContext) {
		iContext = pContext.getApplicationContext();
	}

}
