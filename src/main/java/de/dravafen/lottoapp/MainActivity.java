/*
 * Hosts the site in a CustomWebView that shares one ShakeManager with the JavaScript bridge. On
 * creation and on every new intent, openPageFromExtras first tries a push page key, then a ticket
 * number. The stored site URL is loaded only when neither extra names a page. Back walks the web
 * history before leaving, and pause and resume are forwarded to the web view.
 */
package de.dravafen.lottoapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.dravafen.lottoapp.base.ActionBarManager;
import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.base.ShakeManager;
import de.dravafen.lottoapp.customviews.CustomWebView;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.AndroidBridgeEventHandler;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;
import de.dravafen.lottoapp.utils.QuickshakeListener;

/**
 * The main site: the chosen federal state's web site in a CustomWebView. A "pagekey" extra (from
 * a push message) opens its page, a "ticketNumber" extra (from the scanner) the win request for
 * that ticket.
 */
public class MainActivity extends BaseActivity implements AndroidBridgeEventHandler {

	private static final String TAG = "MainActivity";
	/**
	 * Request code of the location permission request made in onGPSRequest.
	 */
	private static final int cREQUEST_LOCATION = 102;

	private CustomWebView iWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		new ActionBarManager(this);

		iWebView = (CustomWebView) findViewById(R.id.main_webview);
		// The same ShakeManager goes to the web view and to the bridge, so both work on one sensor
		// listener.
		ShakeManager lShakeManager = new ShakeManager(this, new QuickshakeListener(this, iWebView));
		iWebView.setShakeManager(lShakeManager);
		iWebView.setHandler(this);

		AndroidBridge lBridge = new AndroidBridge(this);
		lBridge.setWebView(iWebView);
		lBridge.setShakeManager(lShakeManager);
		// Page scripts reach the bridge under the global name "AndroidBridge".
		iWebView.addJavascriptInterface(lBridge, "AndroidBridge");

		if (!openPageFromExtras(getIntent())) {
			iWebView.loadUrl(PropertyManager.getInstance(this).getProperty("internal/appdata", "user.federalstate.siteurl"));
		}
	}

	@Override
	protected void onNewIntent(Intent aIntent) {
		super.onNewIntent(aIntent);
		// Replacing the stored intent means later getIntent() calls see this newest one.
		setIntent(aIntent);
		openPageFromExtras(aIntent);
	}

	/**
	 * @return true when an extra named a page and it was loaded
	 */
	private boolean openPageFromExtras(Intent aIntent) {
		PropertyManager lPropertyManager = PropertyManager.getInstance(this);
		String lPageKey = aIntent.getStringExtra("pagekey");
		// A page key is used only when notification/pushnotificationpagekeys maps it. An unknown
		// key falls through to the ticket check.
		if (lPageKey != null && !lPropertyManager.getProperty("notification/pushnotificationpagekeys", lPageKey).equals(PropertyManager.cKEY_NOT_EXIST)) {
			Log.d(TAG, "opening page of pagekey " + lPageKey);
			iWebView.loadUrl(BaseUtils.getUrl(this, "notification/pushnotificationpagekeys", lPageKey));
			return true;
		}
		String lTicketNumber = aIntent.getStringExtra("ticketNumber");
		if (lTicketNumber != null) {
			String lGbn = lPropertyManager.getProperty("internal/appdata", "user.federalstate.id");
			// The ticket number is appended straight to the state's win-request URL. For state id
			// 3, the key is "GBN.3.winrequestpath".
			iWebView.loadUrl(BaseUtils.getUrl(this, "base/connectionpool", "GBN." + lGbn + ".winrequestpath") + lTicketNumber);
			return true;
		}
		return false;
	}

	/**
	 * The page asked for the location: the app asks for the permission that it needs.
	 */
	@Override
	public void onGPSRequest() {
		// Asks only while the permission is not granted. When it is already granted, nothing
		// happens.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, cREQUEST_LOCATION);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the web view's history first and leaves the activity only at its
		// start.
		if (iWebView.canGoBack()) {
			iWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwards the lifecycle so the web view pauses and resumes with the activity.
		iWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		iWebView.onResume();
	}
}
