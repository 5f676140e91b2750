package de.dravafen.lottoapp.application;

import android.app.Application;

import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * LottoApplication represents the runnable application itself.
 * Loads the properties and initializes the logging at startup.
 */
public class LottoApplication extends Application {
	
	/**
	 * Tag used for log output.
	 */
	public static String TAG = LottoApplication.class.getSimpleName();
	
	/**
	 * Properties are loaded before logging starts. ActionBarManager later calls
	 * PropertyManager.getInstance(null) with no context, so the instance is created here first,
	 * with the application context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// load the properties
		PropertyManager.getInstance(this).initializeProperties(false);
		
		Log.initialize(this);
	}
}
