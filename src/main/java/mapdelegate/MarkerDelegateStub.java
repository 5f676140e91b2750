/*
 * asInterface returns null for a null binder, the binder's own object when it lives in this
 * process and implements the marker interface, and otherwise a MarkerDelegateProxy that forwards
 * calls over IPC.
 */
package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerDelegateStub extends RemoteStubBase implements MarkerDelegate {
    public static MarkerDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }

        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (localInterface instanceof MarkerDelegate) {
            return (MarkerDelegate) localInterface;
        }

        return new MarkerDelegateProxy(iBinder);
    }

    protected MarkerDelegateStub() {
        super(null);
    }
}
