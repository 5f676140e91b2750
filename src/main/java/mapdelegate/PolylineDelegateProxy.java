/*
 * Client side of the polyline interface: each call writes the polyline interface token and its
 * arguments into a parcel and sends it under a fixed method code. Setters use transact, which
 * recycles both parcels even on failure. Getters use transactForParcel, read one value and recycle
 * the reply. Method codes and argument order must match the remote numbering.
 */
package mapdelegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import linecap.LineCap;

final class PolylineDelegateProxy extends DelegateBase implements PolylineDelegate {
    PolylineDelegateProxy(IBinder iBinder) {
        // This token must match the descriptor that the remote polyline object checks.
        super(iBinder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    /**
     * Remove the polyline.
     */
    @Override
    public void remove() throws RemoteException {
        transact(1, newParcel());
    }

    @Override
    public void setClickable(boolean clickable) throws RemoteException {
        Parcel parcel = newParcel();
        // Booleans are sent as int 1 or 0.
        parcel.writeInt(clickable ? 1 : 0);
        transact(17, parcel);
    }

    @Override
    public void setEndCap(LineCap endCap) throws RemoteException {
        Parcel parcel = newParcel();
        // The cap goes through ParcelUtils.writeParcelable; start and end caps differ only in
        // their codes, 19 and 21.
        ParcelUtils.writeParcelable(parcel, endCap);
        transact(21, parcel);
    }

    /**
     * Returns the polyline's ID.
     */
    @Override
    public String getId() {
        Parcel parcel = transactForParcel(2, newParcel());
        // The reply is read before it is recycled, since a recycled parcel must not be used.
        String id = parcel.readString();
        parcel.recycle();
        return id;
    }

    @Override
    public void setStartCap(LineCap startCap) throws RemoteException {
        Parcel parcel = newParcel();
        ParcelUtils.writeParcelable(parcel, startCap);
        transact(19, parcel);
    }

    @Override
    public void setColor(int color) throws RemoteException {
        Parcel parcel = newParcel();
        // The color is a packed int sent unchanged, and getColor reads it back the same way.
        parcel.writeInt(color);
        transact(7, parcel);
    }

    /**
     * Returns the polyline's color as an int.
     */
    @Override
    public int getColor() {
        Parcel parcel = transactForParcel(16, newParcel());
        int color = parcel.readInt();
        parcel.recycle();
        return color;
    }

    /**
     * Sets whether this polyline is geodesic.
     */
    @Override
    public void setGeodesic(boolean geodesic) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeInt(geodesic ? 1 : 0);
        transact(13, parcel);
    }

    @Override
    public void setJointType(int jointType) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeInt(jointType);
        transact(23, parcel);
    }

    @Override
    public void setPattern(List list) throws RemoteException {
        Parcel parcel = newParcel();
        // writeTypedList writes the count and then each element, which must be Parcelable; a null
        // list is written as count -1.
        parcel.writeTypedList(list);
        transact(25, parcel);
    }

    /**
     * Sets the vertices of the polyline.
     */
    @Override
    public void setPoints(List points) throws RemoteException {
        Parcel parcel = newParcel();
        // Points are written in list order, which is the order they are drawn in.
        parcel.writeTypedList(points);
        transact(3, parcel);
    }

    /**
     * Sets the visibility of the polyline.
     */
    @Override
    public void setVisible(boolean visible) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeInt(visible ? 1 : 0);
        transact(11, parcel);
    }

    /**
     * Sets the polyline's stroke width.
     */
    @Override
    public void setWidth(float width) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(width);
        transact(5, parcel);
    }

    /**
     * Set a floating point value that can be used for ordering of polyline on the z axis.
     */
    @Override
    public void setZIndex(float zIndex) throws RemoteException {
        Parcel parcel = newParcel();
        parcel.writeFloat(zIndex);
        transact(9, parcel);
    }

    /**
     * Returns whether this {@code Polyline} is equal to the specified {@code Polyline}.
     */
    @Override
    public boolean equalsDelegate(PolylineDelegate delegate) {
        Parcel parcel = newParcel();
        // The other polyline is written as a binder, and the remote side answers whether the two
        // are equal.
        ParcelUtils.writeBinder(parcel, delegate);
        Parcel reply = transactForParcel(15, parcel);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
