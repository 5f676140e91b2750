package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class TileOverlayDelegateStub extends RemoteStubBase implements TileOverlayDelegate {
    public static TileOverlayDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }

        // A local object of the right type is used directly; any other binder is wrapped in a
        // TileOverlayDelegateProxy.
        IInterface arg0 = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
        if (arg0 instanceof TileOverlayDelegate) {
            return ((TileOverlayDelegate)arg0);
        }

        return new TileOverlayDelegateProxy(iBinder);
    }

    protected TileOverlayDelegateStub() {
        super(null);
    }
}
