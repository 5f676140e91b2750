package mapdelegate;

import android.os.IInterface;
import android.os.RemoteException;

import javax.annotation.Nullable;

/**
 * Tile overlay operations that may cross a binder. Setters, remove and clearTileCache declare
 * RemoteException. Getters and equalsDelegate do not, yet through TileOverlayDelegateProxy they
 * can throw it unchecked.
 */
public interface TileOverlayDelegate extends IInterface {

    /**
     * This allows you to clear any cache that you are maintaining for the tiles.
     */
    void clearTileCache() throws RemoteException;

    /**
     * Returns the tile size for this tile overlay.
     */
    int getTileSize();

    /**
     * Returns the ID for this tile overlay.
     */
    String getId();

    /**
     * Compare two tile overlay objects
     * @param other Other tile overlay
     */
    boolean equalsDelegate(@Nullable TileOverlayDelegate other);

    /**
     * Set the fadein property for this tile overlay.
     */
    void setFadeIn(boolean fadeIn) throws RemoteException;

    /**
     * Returns the fadeIn property for this tile overlay.
     */
    boolean isFadeIn();

    /**
     * Set the transparency for this tile overlay.
     */
    void setTransparency(float transparency) throws RemoteException;

    /**
     * Returns the transparency for this tile overlay.
     */
    float getTransparency();

    /**
     * Set the ZIndex for this tile overlay.
     */
    void setZIndex(float zIndex) throws RemoteException;

    /**
     * Returns the ZIndex for this tile overlay.
     */
    float getZIndex();

    /**
     * Set visibility property for this tile overlay.
     */
    void setVisible(boolean visible) throws RemoteException;

    /**
     * Returns true if this tile overlay is visible.
     */
    boolean isVisible();

    /**
     * Allows the tile overlay to be removed.
     */
    void remove() throws RemoteException;
}
