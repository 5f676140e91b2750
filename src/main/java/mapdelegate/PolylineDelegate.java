package mapdelegate;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import javax.annotation.Nullable;

import linecap.LineCap;

/**
 * Polyline operations that may cross a binder. Setters and remove declare RemoteException. getId,
 * getColor and equalsDelegate do not, yet through PolylineDelegateProxy they can throw it
 * unchecked. setPoints and setPattern take raw lists.
 */
public interface PolylineDelegate extends IInterface {

    /**
     * Remove the polyline.
     */
	void remove() throws RemoteException;

    /**
     * Sets the clickability of this {@code Polyline}.
     */
    void setClickable(boolean clickable) throws RemoteException;

    /**
     * Sets the cap at the end vertex of the polyline.
     */
    void setEndCap(LineCap cap) throws RemoteException;

    /**
     * Returns the polyline's ID.
     */
	String getId();

    /**
     * Sets the joint type for the polyline.
     */
    void setJointType(int jointType) throws RemoteException;

    /**
     * Sets the vertices of the polyline to draw, in order.
     */
    void setPoints(List points) throws RemoteException;

    /**
     * Sets the cap at the start vertex of the polyline.
     */
    void setStartCap(LineCap cap) throws RemoteException;

    /**
     * Sets the polyline's stroke width.
     */
    void setWidth(float width) throws RemoteException;

    /**
     * Returns the polyline's stroke color, as an int.
     */
	int getColor();

    /**
     * Sets the polyline's stroke color, as an int.
     */
    void setColor(int color) throws RemoteException;

    /**
     * Sets whether this Polyline should be considered a geodesic or not.
     */
    void setGeodesic(boolean isGeodesic) throws RemoteException;

    /**
     * Sets the visibility of this {@code Polyline}.
     */
    void setVisible(boolean visible) throws RemoteException;

    /**
     * Sets the ordering of a polyline.
     */
    void setZIndex(float zIndex) throws RemoteException;

    /**
     * Returns whether this {@code Polyline} is equal to the specified {@code Polyline}.
     */
	boolean equalsDelegate(
            @Nullable PolylineDelegate polyline);

    /**
     * Sets the pattern for the polyline.
     */
    void setPattern(@Nullable List pattern) throws RemoteException;
}
