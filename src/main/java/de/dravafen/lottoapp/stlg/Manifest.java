/*
 * Holds one custom permission name as a compile-time string constant.
 */
package de.dravafen.lottoapp.stlg;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "de.dravafen.lottoapp.stlg.permission.C2D_MESSAGE";
  }
}
