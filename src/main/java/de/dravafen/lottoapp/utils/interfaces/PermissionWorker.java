/*
 * Declares how a permission's status is read and how it is requested with a request code, with
 * answers passed to a PermissionHandler.
 */
package de.dravafen.lottoapp.utils.interfaces;

import android.app.Activity;

public interface PermissionWorker {
    int getPermissionStatus(String pPermission);
    void requestPermission(String pPermission, int pRequestCode);
    void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults);
    void setHandler(PermissionHandler pHandler);
    void setActivity(Activity pActivity);
}
