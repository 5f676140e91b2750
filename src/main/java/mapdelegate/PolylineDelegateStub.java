/*
 * asInterface returns null for a null binder, the in-process object when it implements the
 * polyline interface, and otherwise a PolylineDelegateProxy that sends each call across the
 * binder.
 */
package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub extends RemoteStubBase implements PolylineDelegate {
    public static PolylineDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }

        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        if (localInterface instanceof PolylineDelegate) {
            return (PolylineDelegate) localInterface;
        }

        return new PolylineDelegateProxy(iBinder);
    }

    protected PolylineDelegateStub() {
        super(null);
    }
}
