/*
 * Shows one check box per push product stored in notification/pushnotification, checked when its
 * ".active" entry is "true". Each click sends the new state for that product to the push backend
 * through GCMManager in a background task. That call also rewrites the stored products from the
 * backend's answer.
 */
package de.dravafen.lottoapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.dravafen.lottoapp.base.ActionBarManager;
import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.customviews.RobotoBoldCheckBox;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.GCMManager;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * The push products of notification/pushnotification, a check box each. Each change goes to the
 * push backend for this device.
 */
public class GCMOptionsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gcm_options);
		new ActionBarManager(this);

		LinearLayout lList = (LinearLayout) findViewById(R.id.gcmOptionsList);
		PropertyManager lPropertyManager = PropertyManager.getInstance(this);
		// The TreeMap sorts by key, so the boxes appear in key order whatever order the properties
		// come in.
		Map<String, ?> lProducts = new TreeMap<>(lPropertyManager.getAllProperties("notification/pushnotification"));
		for (Map.Entry<String, ?> lProduct : lProducts.entrySet()) {
			final String lId = lProduct.getKey();
			// The ".active" entries hold states, not products, so they get no box of their own.
			if (lId.endsWith(".active")) continue;
			RobotoBoldCheckBox lCheckBox = new RobotoBoldCheckBox(this);
			lCheckBox.setText(String.valueOf(lProduct.getValue()));
			// A missing state, or any value other than "true", leaves the box unchecked.
			boolean lActive = "true".equals(lProducts.get(lId + ".active"));
			lCheckBox.setChecked(lActive);
			// The color is chosen only here, from the stored state, and is not changed by later
			// clicks.
			lCheckBox.setTextColor(getResources().getColor(lActive ? R.color.textGrayDark : R.color.textGray));
			lCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					// The click arrives after the toggle, so isChecked() is already the new state.
					sendChoice(lId, ((CompoundButton) aView).isChecked());
				}
			});
			lList.addView(lCheckBox);
		}
	}

	/**
	 * setProductInBackend does network I/O on the caller's thread, so it runs in an AsyncTask.
	 * Each click starts its own task.
	 */
	private void sendChoice(final String aProductId, final boolean aActive) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				GCMManager.getInstance(GCMOptionsActivity.this).setProductInBackend(aProductId, aActive);
				return null;
			}
		}.execute();
	}
}
