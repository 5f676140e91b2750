package de.dravafen.lottoapp.utils.interfaces;

/**
 * interface to hook and get url loads
 */
public interface URLListener {
	
	/**
	 * Receives the URL of each reported page load.
	 */
	void onURLLoaded(String URL);

}
