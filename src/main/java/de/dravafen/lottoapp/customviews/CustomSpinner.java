/*
 * A Spinner that owns its own ArrayAdapter of CharSequence. XML can set its entries, the layout of
 * the closed item and the dropdown layout. Each constructor resets the three resource ids to the
 * -1 sentinel and may fill them from attributes. It then calls initializeSpinner, which builds the
 * adapter with the chosen layouts, or the platform simple spinner layouts when none are set, and
 * loads the entries. After that, setEntries replaces the items and setSelection(CharSequence)
 * selects an item by its text.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.dravafen.lottoapp.stlg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CustomSpinner extends Spinner {

    // STATIC
    private static int NO_RESOURCE_ID = -1;

    // OBJECTS
    private Context iContext;
    /**
     * Created in initializeSpinner; every setEntries call and the getter work on this one
     * instance.
     */
    private ArrayAdapter<CharSequence> iAdapter = null;

    // INT
    private int iContentResourceID;
    /**
     * Both layout ids stay -1 unless the matching custom attribute is set, and -1 selects the
     * platform default layout.
     */
    private int iDropDownResourceID;
    private int iChosenResourceID;


    // ====================================================== //
    // constructors

    public CustomSpinner(Context aContext) {
        super(aContext);
        iContext = aContext;
        iContentResourceID = NO_RESOURCE_ID;
        iDropDownResourceID = NO_RESOURCE_ID;
        iChosenResourceID = NO_RESOURCE_ID;
        initializeSpinner();
    }

    /**
     * aMode is the Spinner display mode (dialog or dropdown) and goes straight to the superclass.
     */
    public CustomSpinner(Context aContext, int aMode) {
        super(aContext, aMode);

        iContext = aContext;
        iContentResourceID = NO_RESOURCE_ID;
        iDropDownResourceID = NO_RESOURCE_ID;
        iChosenResourceID = NO_RESOURCE_ID;

        initializeSpinner();
    }

    public CustomSpinner(Context aContext, AttributeSet aAttrs,
            int defStyleAttr, int defStyleRes) {
        this(aContext, aAttrs);

        initializeSpinner();
    }


    public CustomSpinner(Context aContext, AttributeSet aAttrs,
            int aDefStyle) {
        this(aContext, aAttrs);

        initializeSpinner();
    }

    @SuppressWarnings({ "ResourceType", "MissingPermission" })
	public CustomSpinner(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        iContext = aContext;

        iContentResourceID = NO_RESOURCE_ID;
        iDropDownResourceID = NO_RESOURCE_ID;
        iChosenResourceID = NO_RESOURCE_ID;

        // android:entries is read alone first. An index count of 1 means the attribute was
        // present, and index 0 is its slot in this one-element set.
        int[] lAndroidSet = new int[]{ android.R.attr.entries};
        TypedArray lTypedArray = iContext.obtainStyledAttributes(aAttrs, lAndroidSet);
        if (lTypedArray.getIndexCount() == 1) iContentResourceID = lTypedArray.getResourceId(0, NO_RESOURCE_ID);
        // A TypedArray must be recycled after reading; this one is released before the variable is
        // reused for the second lookup.
        lTypedArray.recycle();

        lTypedArray = iContext.obtainStyledAttributes(aAttrs, R.styleable.customSpinner);
        // getIndex yields the positions of only the attributes actually set, so unset ones leave
        // their field at -1.
        int N = lTypedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = lTypedArray.getIndex(i);
            switch (attr) {
                case android.R.attr.entries:
                    iContentResourceID = lTypedArray.getResourceId(attr, NO_RESOURCE_ID);
                    break;
                case R.styleable.customSpinner_chosenLayout:
                    iChosenResourceID = lTypedArray.getResourceId(attr, NO_RESOURCE_ID);
                    break;
                case R.styleable.customSpinner_dropDownLayout:
                    iDropDownResourceID = lTypedArray.getResourceId(attr, NO_RESOURCE_ID);
                    break;
            }
        }
        lTypedArray.recycle();

        initializeSpinner();
    }

    // ====================================================== //
    // initialize spinner

    private void initializeSpinner() {

        // The adapter must exist before setEntries runs below, since entries are added into it.
        iAdapter = new ArrayAdapter<CharSequence>(iContext, iChosenResourceID != NO_RESOURCE_ID ? iChosenResourceID : android.R.layout.simple_spinner_item);
        iAdapter.setDropDownViewResource(iDropDownResourceID != NO_RESOURCE_ID ? iDropDownResourceID : android.R.layout.simple_spinner_dropdown_item);
        // Entries are loaded only when an entries resource was found; otherwise the spinner starts
        // empty.
        if (iContentResourceID != NO_RESOURCE_ID) setEntries(iContentResourceID);

        setAdapter(iAdapter);

    }

    // ====================================================== // 
    // set the entries

    public void setEntries(int aResourceArrayID) {
        // The string array is copied into a mutable ArrayList and then loaded through the
        // collection overload.
        setEntries(new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(aResourceArrayID))));
    }

    public void setEntries(Collection<? extends CharSequence> aCollectionList) {
        // Clearing first makes this a replacement, not an append; an empty collection leaves the
        // spinner with no items.
        iAdapter.clear();
        iAdapter.addAll(aCollectionList);
        iAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void setSelection(CharSequence aValue) {
        // getPosition compares with equals and returns -1 for a value not in the list; that -1 is
        // passed on to setSelection unchanged.
        setSelection(iAdapter.getPosition(aValue));
    }

    // ====================================================== // 
    // getters

    public ArrayAdapter<CharSequence> getArrayAdapter() {
        // Returns the live adapter, so changes made through it show in the spinner and are wiped
        // by the next setEntries.
        return iAdapter;
    }


}
