/*
 * Lets the user pick a federal state from a spinner and stores the choice. onCreate reads the
 * names for ids 1 to 16 from base/statemapping into the spinner and keeps the matching ids in
 * iStateIds in the same order. The confirm button writes the id, the name and the configuration
 * flag to internal/appdata, then starts StartScreenActivity.
 */
package de.dravafen.lottoapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.dravafen.lottoapp.customviews.CustomSpinner;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The state chooser: the states of base/statemapping, ids 1 to 16. The choice is stored and the
 * splash runs again, now for that state.
 */
public class ChooseFedStateActivity extends Activity {

	/**
	 * Runs parallel to the spinner's entries, so a spinner position indexes straight into this
	 * list.
	 */
	private final List<String> iStateIds = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_fed_state);

		final PropertyManager lPropertyManager = PropertyManager.getInstance(this);
		List<String> lNames = new ArrayList<>();
		// Ids without a mapping are skipped. If only 1 and 3 are mapped, the spinner shows two
		// names and position 1 maps to id "3".
		for (int lId = 1; lId <= 16; lId++) {
			String lName = lPropertyManager.getProperty("base/statemapping", String.valueOf(lId));
			if (!lName.equals(PropertyManager.cKEY_NOT_EXIST)) {
				iStateIds.add(String.valueOf(lId));
				lNames.add(lName);
			}
		}
		final CustomSpinner lSpinner = (CustomSpinner) findViewById(R.id.fedStateSpinner);
		lSpinner.setEntries(lNames);

		findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				int lPosition = lSpinner.getSelectedItemPosition();
				lPropertyManager.setProperty("internal/appdata", "user.federalstate.id", iStateIds.get(lPosition));
				lPropertyManager.setProperty("internal/appdata", "user.federalstate.name", lSpinner.getSelectedItem().toString());
				// Marks the first-run configuration as done, together with the chosen state.
				lPropertyManager.setProperty("internal/appdata", "user.configuration.done", "true");
				startActivity(new Intent(ChooseFedStateActivity.this, StartScreenActivity.class));
				// Finishing removes the chooser, so Back from the splash does not return here.
				finish();
			}
		});
	}
}
