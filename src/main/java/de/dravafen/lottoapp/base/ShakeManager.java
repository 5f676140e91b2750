/*
 * Turns accelerometer readings into shake events for one ShakeListener. resume() registers with
 * the sensor manager once, and pause() always unregisters, so the two must be paired with the
 * owner's lifecycle. Every reading is reduced to one force in g and compared against the threshold
 * and the pause since the last reported shake.
 */
package de.dravafen.lottoapp.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.dravafen.lottoapp.base.interfaces.ShakeListener;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * Listens to the accelerometer while resumed and tells its ShakeListener of a shake: more than
 * cSHAKE_THRESHOLD g, at most once in cSHAKE_PAUSE_MS.
 */
public class ShakeManager implements SensorEventListener {

	private static final float cSHAKE_THRESHOLD = 2.5f;
	private static final long cSHAKE_PAUSE_MS = 1000;

	private SensorManager iSensorManager;
	private ShakeListener iListener;
	private boolean iListening = false;
	/**
	 * Time of the last reported shake. Starting at 0 lets the very first shake through.
	 */
	private long iLastShake = 0;

	public ShakeManager(Context pContext, ShakeListener pListener) {
		iSensorManager = (SensorManager) pContext.getSystemService(Context.SENSOR_SERVICE);
		iListener = pListener;
	}

	/**
	 * Starts listening; isListening() stays false where the device has no accelerometer.
	 */
	public void resume() {
		// The guard keeps a second resume from registering the listener twice.
		if (!iListening) {
			Sensor lSensor = iSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			iListening = lSensor != null
					&& iSensorManager.registerListener(this, lSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void pause() {
		iSensorManager.unregisterListener(this);
		// Always cleared, so the next resume registers again.
		iListening = false;
	}

	public boolean isListening() {
		return iListening;
	}

	/**
	 * Quick-shake is off where the settings say so.
	 */
	public boolean isTurnedOff() {
		// Only reports the setting, and only an exact "true" counts. It does not stop listening.
		return PropertyManager.getInstance(null).getProperty("internal/appdata", "user.quickshake.turnedoff").equals("true");
	}

	@Override
	public void onSensorChanged(SensorEvent pEvent) {
		float lX = pEvent.values[0] / SensorManager.GRAVITY_EARTH;
		float lY = pEvent.values[1] / SensorManager.GRAVITY_EARTH;
		float lZ = pEvent.values[2] / SensorManager.GRAVITY_EARTH;
		// Dividing by gravity gives the force in g, so a device at rest reads about 1. A reading
		// of (20, 15, 9.81) gives about 2.04, 1.53 and 1.0, so the force is about 2.74 g and
		// counts as a shake.
		double lForce = Math.sqrt(lX * lX + lY * lY + lZ * lZ);
		long lNow = System.currentTimeMillis();
		// Both tests are strict. After a shake at 5000 ms, readings at 5800 and 6000 are ignored
		// and one at 6001 is reported.
		if (lForce > cSHAKE_THRESHOLD && lNow - iLastShake > cSHAKE_PAUSE_MS) {
			iLastShake = lNow;
			iListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
	}
}
