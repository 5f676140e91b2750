/*
 * Configures the host activity's action bar with a custom layout, makes its right menu button
 * close the activity, and colours the bar with the lotto yellow. Once the stored flag
 * "user.configuration.done" is "true", it swaps the logo for a drawable chosen by the stored
 * federal-state id. The constructor applies the home layout immediately. setup can be called again
 * with another layout, which replaces the custom view and rewires the button.
 */
package de.dravafen.lottoapp.base;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * The ActionBarManager class represents the tool to control the actionBar actions.
 */
public class ActionBarManager {

    // STATIC
    private static String TAG = ActionBarManager.class.getSimpleName();
    // OBJECTS
    private Activity iActivity;
    private ActionBar iActionBar;

    public ActionBarManager(Activity aActivity) {

        iActivity = aActivity;

        setup(R.layout.actionbar_custom_view_home);

        Log.d(TAG, "ActionBarManager created");

    }

    // ==========================================================
    // setup

    /**
     * this method sets up the actionbar custom layout and configuration
     *
     */
    public void setup(int aLayoutID) {

        Log.d(TAG, "setting up actionbar layout and config.");

        // Needs an activity whose theme provides an action bar; otherwise getActionBar returns
        // null and the following calls throw.
        iActionBar = iActivity.getActionBar();
        iActionBar.setCustomView(aLayoutID);
        iActionBar.setDisplayShowTitleEnabled(false);
        iActionBar.setDisplayShowCustomEnabled(true);
        
        // The button is looked up after the custom view is set, so every layout passed to setup
        // must contain rightMenuButton or the listener call throws on null.
        ImageButton lClose = (ImageButton) iActivity.findViewById(R.id.rightMenuButton);
        lClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iActivity.finish();
            }
        });
        
        // is User finished the configuration?
        if (PropertyManager.getInstance(null).getProperty("internal/appdata","user.configuration.done").equals("true")) {
            String lLogoURL;
            ImageView lLogo = (ImageView) iActivity.findViewById(R.id.actionBarLogo);

            String lGBN = PropertyManager.getInstance(null).getProperty("internal/appdata","user.federalstate.id");
            try {
                Integer.parseInt(lGBN);
                // Only ids 1 to 16 change the logo: "5" selects drawable actionbar_mainlogo_gbn_5,
                // "0" or "17" leave the layout's logo as is, and non-numeric text is logged and
                // ignored.
                if (Integer.parseInt(lGBN) > 0 && Integer.parseInt(lGBN) <= 16) {
                    lLogoURL = "actionbar_mainlogo_gbn_"+lGBN;
                    lLogo.setImageResource(BaseUtils.getResourceId(lLogoURL, R.drawable.class));
                }
            } catch (NumberFormatException ex) {
                Log.e(TAG, "Cant parse gbn to integer to identify the logofile. string is: "+lGBN, ex);
            }
        }
        
        // Runs after both logo branches, so the background is set whether or not the logo was
        // replaced.
        int c = iActivity.getResources().getColor(R.color.lotto_yellow);
        iActionBar.setBackgroundDrawable(new ColorDrawable(c));
        
    }
    
    // ==========================================================
    // getters
    
    public ImageView getLogoView(){
    	// Looks the view up on each call, so it returns whatever actionBarLogo the current custom
    	// layout holds, or null if that layout has none.
    	return (ImageView) iActivity.findViewById(R.id.actionBarLogo);
    }
    
}
