/*
 * A base activity that screens extend. It adds helpers to open another activity by short name and
 * to open an external URL. Switching builds the full class name "de.dravafen.lottoapp." + name +
 * "Activity" and resolves it by reflection. It then starts that activity with
 * FLAG_ACTIVITY_CLEAR_TOP; an unknown name is only logged, and nothing starts. URL opening hands
 * the link to an app that handles ACTION_VIEW, and shows an error text from PropertyManager as a
 * toast when no such app exists.
 */
package de.dravafen.lottoapp.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.Map;

public class BaseActivity extends Activity {

    private static String TAG = BaseActivity.class.getSimpleName();

    // ==========================================================  
    //  OnCreate

	@Override
    public void onCreate(Bundle savedInstanceState)  {

        super.onCreate(savedInstanceState);

    }

    // ==========================================================  
    // OnResume

    @Override
    public void onResume() {
        super.onResume();

    }

    // ==========================================================  
    // switch from one activity to another (public part)

    public void switchToActivity(String aClassName) {

        Class<?> clazz2Start;
        // For example "Main" becomes "de.dravafen.lottoapp.MainActivity"; the name is
        // case-sensitive and must include any subpackage after the base package.
        String lClassname = "de.dravafen.lottoapp."+aClassName+"Activity";

        try {
            clazz2Start = Class.forName(lClassname);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "switchToActivity failed: Class '"+lClassname+"' NOT found", e);
            return;
        }
        Intent lIntent = new Intent(this, clazz2Start);
        // If the target already runs in this task, the activities above it are finished and it
        // comes to the front instead of a new copy being stacked.
        lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(lIntent);

    }

    public void switchToActivity(String aClassName, Map<String, String> aExtraPairs) {

        Class<?> clazz2Start;
        String lClassname = "de.dravafen.lottoapp."+aClassName+"Activity";
        try {
            clazz2Start = Class.forName(lClassname);
        } catch (ClassNotFoundException e) {
            Log.e("MainActivity", "switchToActivity failed: Class '"+lClassname+"' NOT found", e);
            return;
        }
        Intent lIntent = new Intent(this, clazz2Start);
        lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each pair becomes a String extra; an empty map adds none, and a null map throws here
        // before anything starts.
        for (Map.Entry<String, String> entry : aExtraPairs.entrySet()) {
            String Key = entry.getKey();
            String Value = entry.getValue();
            lIntent.putExtra(Key, Value);
        }
        startActivity(lIntent);

    }

    // ==========================================================  
    // switch to URL

    public void switchToExternalUrl(String aUrl) {

        Log.d(TAG, "switching to url "+aUrl+" in new browser");

        Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        // Without an app that can view the URL, startActivity throws ActivityNotFoundException;
        // catching it keeps this activity running and shows the message instead.
        try {
            startActivity(lIntent);
        } catch (ActivityNotFoundException ex) {

        	Log.e(TAG, "No suitable Activity found to display data[ "+aUrl+" ]", ex);
        	Toast.makeText(this,
        			PropertyManager.getInstance(getApplicationContext()).getProperty("strings/errors", "error.activity.unfound"),
        			Toast.LENGTH_SHORT).show();

        }

    }




}
