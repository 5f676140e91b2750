/*
 * Reacts to a shake only while the web view shows one of the listed game-slip pages. In that case
 * it calls a JavaScript function in the page and, if the device has a vibrator, gives a short
 * double buzz; any other page is ignored.
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.os.Vibrator;
import android.webkit.WebView;

import de.dravafen.lottoapp.base.interfaces.ShakeListener;

public class QuickshakeListener implements ShakeListener{
	
	private static final String TAG = "QuickshakeListener";
	private WebView iWebView = null;
	private Context iContext = null;
	private Vibrator iVibartor = null;
	
	public QuickshakeListener(Context pContext, WebView pWebView) {
		iContext = pContext.getApplicationContext();
		iWebView = pWebView;
		// May be null when the service is unavailable, which the check before vibrating allows
		// for.
		iVibartor = (Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onShake() {
		Log.d(TAG, "onShake called. check url an call js.");
		// Matching is by substring anywhere in the current URL, so longer paths or query strings
		// that contain these fragments also match.
		if (iWebView.getUrl().contains("/lotto/normalschein") 
		|| iWebView.getUrl().contains("/lotto/systemschein")
		|| iWebView.getUrl().contains("/eurojackpot/normalschein") 
		|| iWebView.getUrl().contains("/eurojackpot/systemschein")
		|| iWebView.getUrl().contains("/keno/spielschein")
		|| iWebView.getUrl().contains("/gluecksspirale/spielschein"))
		{
			iWebView.loadUrl("javascript:gAppFunctions.deviceWasShaken();");
			// Alternating off and on times in milliseconds: start at once, buzz 100, pause 100,
			// buzz 100.
			long[] lPattern = {0, 100,100,100};
			// '-1' plays the pattern once without repeating
			if (iVibartor != null && iVibartor.hasVibrator()){
				iVibartor.vibrate(lPattern, -1);
			}
			
		}
		
		Log.d(TAG, "exit: onShake.");
	}

}
