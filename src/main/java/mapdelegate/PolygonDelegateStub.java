/*
 * asInterface gives null for a null binder, the local object when the binder is in this process
 * and implements the polygon interface, and otherwise a PolygonDelegateProxy for remote calls.
 */
package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolygonDelegateStub extends RemoteStubBase implements PolygonDelegate {
    public static PolygonDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }

        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolygonDelegate");
        if (localInterface instanceof PolygonDelegate) {
            return (PolygonDelegate) localInterface;
        }

        return new PolygonDelegateProxy(iBinder);
    }

    protected PolygonDelegateStub() {
        super(null);
    }
}
