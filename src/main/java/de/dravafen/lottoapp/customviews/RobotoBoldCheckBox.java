/*
 * A CheckBox that draws its text in the bundled Roboto-Bold asset font and widens its left
 * compound padding on old Android versions. It also switches text colour when toggled. Each
 * constructor stores the context and then loads the font.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;

import de.dravafen.lottoapp.stlg.R;

public class RobotoBoldCheckBox extends CheckBox {

    // OBJECTS
	private Context iContext;
	

    // ==========================================================
    // constructors

    public RobotoBoldCheckBox(Context aContext) {
        super(aContext);
        
        iContext = aContext;
        createFont();
        
    }

    public RobotoBoldCheckBox(Context aContext, AttributeSet aAttributeSet) {
        super(aContext, aAttributeSet);
        
        iContext = aContext;
        createFont();

    }

    public RobotoBoldCheckBox(Context aContext, AttributeSet aAttributesSet, int aStyleID) {
        super(aContext, aAttributesSet, aStyleID);
        
        iContext = aContext;
        createFont();
        
    }
    
    // ==========================================================
    // initialize

    private void createFont() {
    	
    	// The font file is read from assets again for each box constructed; if the asset is
    	// missing, createFromAsset throws.
    	Typeface lFace = Typeface.createFromAsset(iContext.getAssets(), "fonts/Roboto-Bold.ttf");
        setTypeface(lFace);
    	
    }
    
    // ==========================================================
    // getters and setters

    @Override
    public void setTypeface(Typeface aTypeface) {
        // Only delegates, so typefaces set later replace the Roboto font.
        super.setTypeface(aTypeface);
    }
    
	@Override
	public int getCompoundPaddingLeft() {

		// On API 17 and below, 35dp is added, converted to pixels with rounding. At density 2.0
		// that is 70 + 0.5, giving 70px; at density 1.5 it is 52.5 + 0.5, giving 53px.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {		
			
			// if 4.2.2 or lesser, add padding 35dp to leftpadding
			Resources r = getResources();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, 
					r.getDisplayMetrics());
			
			return super.getCompoundPaddingLeft()+(int)(px + 0.5f);
		} else {
			// else do nothing
			return super.getCompoundPaddingLeft();
		}

	}
	
	@Override
	public void toggle() {
		// The colour is chosen after super.toggle, so isChecked reflects the new state. Calling
		// setChecked directly does not run this and leaves the colour unchanged.
		super.toggle();
		
		if ( isChecked() ) {
			setTextColor(iContext.getResources().getColor(R.color.textGrayDark));
		} else {
			setTextColor(iContext.getResources().getColor(R.color.textGray));
		}
	}

}
