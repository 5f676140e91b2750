package de.dravafen.lottoapp.utils.interfaces;

/**
 * Define methods to handle request asnwers
 */
public interface PermissionHandler {
    /**
     * Each callback gets the permission name that was requested.
     */
    void onPermissionGranted(String pPermission);
    void onPermissionDenied(String pPermission);
    void onError(String pPermission);
}
