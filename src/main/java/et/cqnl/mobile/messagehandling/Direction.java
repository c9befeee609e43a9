/*
 * Two-valued message direction, ToServer (0) and ToDevice (1), with conversion to and from its
 * text form.
 */
package et.cqnl.mobile.messagehandling;

public final class Direction extends et.cqnl.util.Enum
{
  private final static String TOSERVER_S = "ToServer";

  public final static int TOSERVER  = 0;

  private final static String TODEVICE_S = "ToDevice";

  public final static int TODEVICE  = 1;

  public Direction(int enumValue) {
    super(enumValue);
    // Only 0 and 1 are accepted.
    if(enumValue < 0 || enumValue >= 2) throw new IllegalArgumentException("Unsupported enum " + enumValue);
  }

  
  public String toString()
  {
    switch(_enumValue) {
      case TOSERVER:
        return TOSERVER_S;
      case TODEVICE:
        return TODEVICE_S;

      default:
        throw new IllegalArgumentException();
    }
  }

  public static final Direction fromString(String name)
  {
    // Matching ignores case, so "toserver" gives TOSERVER; any other text throws
    // IllegalArgumentException, and a null name throws NullPointerException.
    if (name.equalsIgnoreCase(TOSERVER_S))
      return new Direction(TOSERVER);
    else if (name.equalsIgnoreCase(TODEVICE_S))
      return new Direction(TODEVICE);

    throw new IllegalArgumentException(name);
  }
}
