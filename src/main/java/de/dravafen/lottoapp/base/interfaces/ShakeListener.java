/*
 * Callback that ShakeManager calls for each shake it reports, at most once per pause interval.
 */
package de.dravafen.lottoapp.base.interfaces;

/**
 * Called by the ShakeManager when the device was shaken.
 */
public interface ShakeListener {

	void onShake();
}
