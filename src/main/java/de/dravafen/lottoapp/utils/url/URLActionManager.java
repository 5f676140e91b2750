/*
 * Keeps one shared, ordered list of URL handlers and routes each URL to the first handler that
 * accepts it. That handler runs its action and decides whether the web view's own load is
 * overridden. The list is built once, when the single instance is created.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

import java.util.ArrayList;
import java.util.List;

/**
 * manage interaction with URLs. Who gets how to react to which URL?
 */
public class URLActionManager {

	private static URLActionManager cInstance = null;
	private Context iContext = null;
	private List<URLAction> iActionMapping = null;
	
	private URLActionManager(Context pContext) {
		// Only the application context is kept, so no activity outlives its screen here.
		iContext = pContext.getApplicationContext();
		initializeMapping();
	}

	private void initializeMapping() {
		// Order matters because the first match wins. A URL accepted by several handlers, such as
		// a tel: link carrying linktype=external, goes only to the browser handler.
		iActionMapping = new ArrayList<URLAction>();
		iActionMapping.add(new OpenInBrowserURLAction(iContext));
		iActionMapping.add(new MailURLAction(iContext));
		iActionMapping.add(new DeleteLoginDataURLAction(iContext));
		iActionMapping.add(new OpenNativeAction(iContext));
		iActionMapping.add(new TelephoneURLAction(iContext));
	}
	
	public static URLActionManager getInstance(Context pContext) {
		// The context from the first call is the one every handler keeps; later calls reuse that
		// instance and ignore their argument.
		if(cInstance == null) {
			cInstance = new URLActionManager(pContext);
		}
		return cInstance;
	}

	public boolean shouldOverrideUrlLoading(String pURL) {
		URLAction action = null;
		for (int i = 0; i < iActionMapping.size(); i++) {
			action = iActionMapping.get(i);
			
			if(action.checkURL(pURL)) {
				action.action(pURL);
				return action.shouldOverrideUrlLoading();
			}
		}
		// No handler matched, so the URL is not claimed.
		return false;
	}
}
