package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolygonDelegateStub extends RemoteStubBase implements PolygonDelegate {
    public static PolygonDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }

        // A local object of the right type is used directly; any other binder is wrapped in a
        // PolygonDelegateProxy.
        IInterface arg0 = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolygonDelegate");
        if (arg0 instanceof PolygonDelegate) {
            return ((PolygonDelegate)arg0);
        }

        return new PolygonDelegateProxy(iBinder);
    }

    protected PolygonDelegateStub() {
        super(null);
    }
}
