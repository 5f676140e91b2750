/*
 * asInterface returns null for a null binder, the in-process object when it implements the tile
 * overlay interface, and otherwise a TileOverlayDelegateProxy that marshals each call across the
 * binder.
 */
package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class TileOverlayDelegateStub extends RemoteStubBase implements TileOverlayDelegate {
    public static TileOverlayDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }

        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
        if (localInterface instanceof TileOverlayDelegate) {
            return (TileOverlayDelegate) localInterface;
        }

        return new TileOverlayDelegateProxy(iBinder);
    }

    protected TileOverlayDelegateStub() {
        super(null);
    }
}
