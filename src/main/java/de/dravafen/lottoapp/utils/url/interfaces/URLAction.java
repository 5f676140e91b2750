/*
 * Contract for a URL handler: checkURL decides whether it applies, action does its work, and
 * shouldOverrideUrlLoading tells whether the web view then skips the URL.
 */
package de.dravafen.lottoapp.utils.url.interfaces;

/**
 * A reaction to URLs that the web view is about to load.
 */
public interface URLAction {

	/**
	 * @return true when this action handles the URL
	 */
	boolean checkURL(String pURL);

	void action(String pURL);

	/**
	 * @return true when the web view must not load the URL itself
	 */
	boolean shouldOverrideUrlLoading();
}
