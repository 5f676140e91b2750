/*
 * Shows the offline message from strings/errors with a retry button. Retry starts the splash in a
 * fresh task and closes this screen.
 */
package de.dravafen.lottoapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * Shown without a network, after a critical download failure and after a page load error. The
 * user tries again through the splash.
 */
public class OfflineActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);
		((TextView) findViewById(R.id.offlineText)).setText(
				PropertyManager.getInstance(this).getProperty("strings/errors", "error.offline"));
		findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				Intent lIntent = new Intent(OfflineActivity.this, StartScreenActivity.class);
				// Clearing the task leaves no earlier screen under the new splash, so every check
				// runs from the start.
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(lIntent);
				finish();
			}
		});
	}
}
