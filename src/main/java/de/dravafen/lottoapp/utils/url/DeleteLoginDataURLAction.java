/*
 * Watches for the site's delete-login URL. When it appears, the saved login is dropped through a
 * new AndroidBridge, and the web view still loads the page.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;

import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

/**
 * The site's URL that asks to forget the saved login: the login is dropped and the page loads.
 */
public class DeleteLoginDataURLAction implements URLAction {

	private static final String cDELETE_LOGIN_URL = "/AuthenticationController/deleteLoginData";

	private Context iContext = null;

	public DeleteLoginDataURLAction(Context pContext) {
		iContext = pContext.getApplicationContext();
	}

	@Override
	public boolean checkURL(String pURL) {
		// A substring match, so the path also matches inside a query or on any host.
		return pURL.contains(cDELETE_LOGIN_URL);
	}

	@Override
	public void action(String pURL) {
		// Each match builds a new bridge on the application context.
		new AndroidBridge(iContext).deleteLogin();
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		// False lets the web view go on loading the URL after the login is dropped.
		return false;
	}
}
