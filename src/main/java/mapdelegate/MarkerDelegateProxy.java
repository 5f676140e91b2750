/*
 * Client side of the marker interface: each method packs its arguments into a parcel headed by the
 * marker interface token and sends it over the binder under a fixed method code. Setters go
 * through transact, which recycles both parcels even when the call throws. Getters go through
 * transactForParcel, read one value from the reply and recycle it themselves, and a
 * RemoteException from them escapes unchecked. The codes must match the remote numbering for this
 * descriptor, so changing one sends the call to a different method.
 */
package mapdelegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import wrapper.WrappedObject;

final class MarkerDelegateProxy extends DelegateBase implements MarkerDelegate {
    MarkerDelegateProxy(IBinder iBinder) {
        // This descriptor is written as the interface token of every call and must be the one the
        // remote side checks.
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public void clear() throws RemoteException {
        transact(12, newParcel());
    }

    @Override
    public LatLng getPosition() {
        Parcel parcel = transactForParcel(4, newParcel());
        LatLng result = ParcelUtils.readParcelable(parcel, LatLng.CREATOR);
        // The reply is recycled only after the value is read; transactForParcel leaves this to the
        // caller.
        parcel.recycle();
        return result;
    }

    @Override
    public String getId() {
        Parcel parcel = transactForParcel(2, newParcel());
        String result = parcel.readString();
        parcel.recycle();
        return result;
    }

    @Override
    public int getZIndex() {
        Parcel parcel = transactForParcel(17, newParcel());
        int result = parcel.readInt();
        parcel.recycle();
        return result;
    }

    @Override
    public boolean isInfoWindowShown() {
        Parcel parcel = transactForParcel(13, newParcel());
        boolean result = ParcelUtils.readBoolean(parcel);
        parcel.recycle();
        return result;
    }

    @Override
    public void setDraggable(boolean draggable) throws RemoteException {
        Parcel parcel = newParcel();
        // Booleans go over the wire as int 1 for true and 0 for false.
        parcel.writeInt(draggable ? 1 : 0);
        transact(9, parcel);
    }

    @Override
    public void setIcon(WrappedObject icon)
            throws RemoteException {
        Parcel parcel = newParcel();
        ParcelUtils.writeBinder(parcel, icon);
        transact(18, parcel);
    }

    @Override
    public void setPosition(LatLng latLng) throws RemoteException {
        Parcel parcel = newParcel();
        ParcelUtils.writeParcelable(parcel, latLng);
        transact(3, parcel);
    }

    @Override
    public void showInfoWindow() throws RemoteException {
        transact(11, newParcel());
    }

    @Override
    public boolean equalsDelegate(MarkerDelegate markerDelegate) {
        Parcel parcel = newParcel();
        // The other marker is written as a binder so the remote side can compare the object it
        // refers to; the answer comes back as a boolean.
        ParcelUtils.writeBinder(parcel, markerDelegate);
        Parcel reply = transactForParcel(16, parcel);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public void setAlpha(float alpha) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(alpha);
        transact(25, parcel);
    }

    @Override
    public void setTitle(String title) throws RemoteException {
        Parcel parcel = newParcel();
        // A null title is written as a null string, which Parcel.writeString accepts.
        parcel.writeString(title);
        transact(5, parcel);
    }

    @Override
    public void setAnchor(float anchorU, float anchorV) throws RemoteException {
        Parcel parcel = newParcel();
        // U is written before V, and the remote side reads them in this order.
        parcel.writeFloat(anchorU);
        parcel.writeFloat(anchorV);
        transact(19, parcel);
    }

    @Override
    public void setRotation(float rotation) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(rotation);
        transact(22, parcel);
    }

    @Override
    public void remove() throws RemoteException {
        transact(1, newParcel());
    }

    @Override
    public void setInfoWindowAnchor(float anchorU, float anchorV) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(anchorU);
        parcel.writeFloat(anchorV);
        transact(24, parcel);
    }

    @Override
    public void setVisible(boolean visible) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeInt(visible ? 1 : 0);
        transact(14, parcel);
    }

    @Override
    public void setZIndex(float zIndex) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(zIndex);
        transact(27, parcel);
    }

    @Override
    public void setSnippet(String snippet) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeString(snippet);
        transact(7, parcel);
    }

    @Override
    public void setFlat(boolean flat) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeInt(flat ? 1 : 0);
        transact(20, parcel);
    }
}
