package mapdelegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a tile overlay behind a binder. Each method code must match the remote service,
 * and reply values are read in the order the remote writes them.
 */
final class TileOverlayDelegateProxy extends DelegateBase implements TileOverlayDelegate {
    TileOverlayDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
    }

    /**
     * This allows you to clear any cache that you are maintaining for the tiles.
     */
    @Override
    public void clearTileCache() throws RemoteException {
        transact(2, newParcel());
    }

    /**
     * Returns the tile size for this tile overlay.
     */
    @Override
    public int getTileSize() {
        int tileSize;
        // Getters declare no RemoteException, but transactForParcel can still throw it unchecked.
        Parcel parcel = transactForParcel(9, newParcel());
        tileSize = parcel.readInt();
        parcel.recycle();
        return tileSize;
    }

    /**
     * Returns the ID for this tile overlay.
     */
    @Override
    public String getId() {
        Parcel parcel = transactForParcel(3, newParcel());
        String id = parcel.readString();
        parcel.recycle();
        return id;
    }

    /**
     * Compare two tile overlay objects
     * @param other Other tile overlay
     */
    @Override
    public boolean equalsDelegate(TileOverlayDelegate other) {
        Parcel parcel = newParcel();
        // The other overlay goes as its binder, so the remote compares its own objects.
        ParcelUtils.writeBinder(parcel, other);
        Parcel reply = transactForParcel(8, parcel);
        boolean equality = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return equality;
    }

    @Override
    public void setFadeIn(boolean fadeIn) throws RemoteException {
        Parcel parcel = newParcel();
        // Booleans go as int 1 or 0.
        parcel.writeInt(fadeIn ? 1 : 0);
        transact(10, parcel);
    }

    /**
     * Returns the fadeIn property for this tile overlay.
     */
    @Override
    public boolean isFadeIn() {
        Parcel parcel = transactForParcel(11, newParcel());
        boolean fadeIn = ParcelUtils.readBoolean(parcel);
        parcel.recycle();
        return fadeIn;
    }

    @Override
    public void setTransparency(float transparency) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(transparency);
        transact(12, parcel);
    }

    /**
     * Returns the transparency for this tile overlay.
     */
    @Override
    public float getTransparency() {
        float transparency;
        Parcel parcel = transactForParcel(13, newParcel());
        // Read as a float to match the float the remote writes.
        transparency = parcel.readFloat();
        parcel.recycle();
        return transparency;
    }

    @Override
    public void setZIndex(float zIndex) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(zIndex);
        transact(4, parcel);
    }

    /**
     * Returns the ZIndex for this tile overlay.
     */
    @Override
    public float getZIndex() {
        float zIndex;
        Parcel parcel = transactForParcel(5, newParcel());
        zIndex = parcel.readFloat();
        parcel.recycle();
        return zIndex;
    }

    @Override
    public void setVisible(boolean visible) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeInt(visible ? 1 : 0);
        transact(6, parcel);
    }

    /**
     * Returns true if this tile overlay is visible.
     */
    @Override
    public boolean isVisible() {
        Parcel parcel = transactForParcel(7, newParcel());
        boolean visible = ParcelUtils.readBoolean(parcel);
        parcel.recycle();
        return visible;
    }

    /**
     * Allows the tile overlay to be removed.
     */
    @Override
    public void remove() throws RemoteException {
        transact(1, newParcel());
    }
}
