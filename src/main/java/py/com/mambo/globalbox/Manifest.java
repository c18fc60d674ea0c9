/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package py.com.mambo.globalbox;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "py.com.mambo.globalbox.permission.C2D_MESSAGE";
  }
}
