/*
 * Checks under Robolectric that a FeatureVersion keeps its name, version, equality and hash
 * through a Parcel, and that ErrorDialogFragment shows the dialog it was given and forwards its
 * cancel to the listener.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private static FeatureVersion roundTrip(FeatureVersion version) {
        Parcel parcel = Parcel.obtain();
        version.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before CREATOR reads the same
        // bytes back.
        parcel.setDataPosition(0);
        FeatureVersion read = FeatureVersion.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void aFeatureVersionSurvivesAParcelAndFallsBackToItsLegacyVersion() {
        FeatureVersion version = new FeatureVersion("push", 12L);
        FeatureVersion read = roundTrip(version);
        assertEquals(version, read);
        assertEquals("push", read.getName());
        assertEquals(12L, read.getVersion());
        assertEquals(version.hashCode(), read.hashCode());

        // With -1 as the long version, getVersion gives the int 7, before and after the parcel,
        // and the object equals one built with 7L.
        FeatureVersion legacy = new FeatureVersion("scan", 7, -1L);
        assertEquals(7L, legacy.getVersion());
        assertEquals(7L, roundTrip(legacy).getVersion());
        assertEquals(new FeatureVersion("scan", 7L), legacy);
    }

    @Test
    public void theFragmentShowsItsDialogAndPassesTheCancelOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Fehler").create();
        boolean[] cancelled = {false};
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(dialog, d -> cancelled[0] = true);
        fragment.show(activity.getFragmentManager(), "error");
        // Idling the main looper runs the pending fragment transaction that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, fragment.getDialog());
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // The cancel reaches the listener only after the looper runs again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}
