/*
 * Shows the app's version name and code, the Android version and its name, and the API level.
 * These are three lines built from BaseUtils and put in one text view, under the action bar that
 * ActionBarManager sets up.
 */
package de.dravafen.lottoapp;

import android.os.Bundle;
import android.widget.TextView;

import de.dravafen.lottoapp.base.ActionBarManager;
import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.BaseUtils;

/**
 * The app's and the system's versions. The action bar's button closes it.
 */
public class InfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		new ActionBarManager(this);

		((TextView) findViewById(R.id.infoText)).setText(
				"App-Version: " + BaseUtils.getAppVersionName(this) + " (" + BaseUtils.getAppVersionCode(this) + ")\n"
				+ "Android-Version: " + BaseUtils.getOsVersion() + " (" + BaseUtils.getOsVersionName() + ")\n"
				+ "API-Level: " + BaseUtils.getOsApiLvl());
	}
}
