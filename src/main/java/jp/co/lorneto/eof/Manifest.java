/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for use in code.
 */
package jp.co.lorneto.eof;

public final class Manifest {
  // Permissions used by Application.
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.lorneto.eof.permission.C2D_MESSAGE";
  }

}
