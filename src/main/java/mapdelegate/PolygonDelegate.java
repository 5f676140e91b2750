package mapdelegate;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Polygon operations that may cross a binder. Getters and equalsDelegate declare no
 * RemoteException. setPoints and setHoles take raw lists, so element types go unchecked at compile
 * time.
 */
public interface PolygonDelegate extends IInterface {

    /**
     * Remove the polygon from the map.
     */
	void remove() throws RemoteException;

    /**
     * Returns the polygon's ID.
     */
	String getId();

    /**
     * Set the vertices of the polygon to draw.
     */
    void setPoints(List points) throws RemoteException;

    /**
     * Set the vertices of the holes in this polygon.
     */
    void setHoles(List holes) throws RemoteException;

    /**
     * Set the stroke width for the polygon.
     */
    void setStrokeWidth(float width) throws RemoteException;

    /**
     * Set the stroke color.
     */
    void setStrokeColor(int color) throws RemoteException;

    /**
     * Return the polygon's stroke color.
     */
	int getStrokeColor();

    /**
     * Set the fill color.
     */
    void setFillColor(int color) throws RemoteException;

    /**
     * Set the ordering of a polygon.
     */
    void setZIndex(float zIndex) throws RemoteException;

    /**
     * Have this polygon visible on the map.
     */
    void setVisible(boolean visible) throws RemoteException;

    /**
     * Set the clickability of this Polygon.
     */
    void setClickable(boolean clickable) throws RemoteException;

    /**
     * Set whether this Polygon should be considered a geodesic or not.
     */
    void setGeodesic(boolean geodesic) throws RemoteException;

    /**
     * Compares the specified object to this polygon.
     */
	boolean equalsDelegate(@Nullable PolygonDelegate other);
}
