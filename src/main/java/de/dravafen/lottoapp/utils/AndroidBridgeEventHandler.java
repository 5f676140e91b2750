/*
 * Declares a single callback, onGPSRequest, for implementing classes to supply.
 */
package de.dravafen.lottoapp.utils;

public interface AndroidBridgeEventHandler {
	
	public void onGPSRequest();

}
