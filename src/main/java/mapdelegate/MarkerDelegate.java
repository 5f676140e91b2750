package mapdelegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import javax.annotation.Nullable;

import wrapper.WrappedObject;

/**
 * Marker operations that may cross a binder. Setters, remove and clear declare RemoteException.
 * Getters and equalsDelegate do not, yet through MarkerDelegateProxy they can still throw it
 * unchecked. equalsDelegate sends the other delegate's binder, so both must refer to the same
 * remote service.
 */
public interface MarkerDelegate extends IInterface {

    /**
     * Remove the marker from the map.
     */
	void remove() throws RemoteException;

    /**
     * Clear the marker's info window.
     */
	void clear() throws RemoteException;

    /**
     * Returns the markers's ID.
     */
	String getId();

    /**
     * Returns the marker's position
     */
	LatLng getPosition();

    /**
     * Set the marker's position.
     */
    void setPosition(LatLng position) throws RemoteException;

    /**
     * Set the title of the info window displayed by a marker.
     */
    void setTitle(@Nullable String title) throws RemoteException;

    /**
     * Set the marker's snippet.
     */
    void setSnippet(@Nullable String snippet) throws RemoteException;

    /**
     * Show the marker's info window.
     */
	void showInfoWindow() throws RemoteException;

    /**
     * Return true if the marker's info window is shown.
     */
	boolean isInfoWindowShown();

    /**
     * Set the icon for this marker.
     */
    void setIcon(@Nullable WrappedObject bitmap) throws RemoteException;

    /**
     * Set the anchor point for the marker.
     */
    void setAnchor(float anchorU, float anchorV) throws RemoteException;

    /**
     * Set whether the Marker can be dragged.
     */
    void setDraggable(boolean draggable) throws RemoteException;

    /**
     * Compares the specified object to this marker.
     */
	boolean equalsDelegate(MarkerDelegate other);

    /**
     * Set this Marker's alpha.
     */
    void setAlpha(float alpha) throws RemoteException;

    /**
     * Set the ordering of a marker.
     */
    void setZIndex(float zIndex) throws RemoteException;

    /**
     * Return this Marker's z index.
     */
	int getZIndex();

    /**
     * Set this Marker's rotation.
     */
    void setRotation(float rotation) throws RemoteException;

    /**
     * Set an offset for the marker's info window.
     */
    void setInfoWindowAnchor(float anchorU, float anchorV) throws RemoteException;

    /**
     * Set this Marker's visibility.
     */
    void setVisible(boolean visible) throws RemoteException;

    /**
     * Set whether this Marker should be flat against the map (true) or a billboarded image against the camera
     * (false).
     */
    void setFlat(boolean flat) throws RemoteException;
}
