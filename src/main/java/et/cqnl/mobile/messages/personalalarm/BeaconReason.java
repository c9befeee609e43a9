/*
 * Beacon reason with three codes, 0 to 2, each with a text name. The constructor rejects other
 * codes, toString gives the name, and fromString maps a name back ignoring case, throwing
 * IllegalArgumentException for unknown text.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class BeaconReason extends et.cqnl.util.Enum
{
	public static final int LOCATION = 0;
	public static final int REGISTER = 1;
	public static final int DEREGISTER = 2;
	private static final String LOCATION_S = "Location";
	private static final String REGISTER_S = "Register";
	private static final String DEREGISTER_S = "Deregister";

	public BeaconReason(int enumValue)
	{
		super(enumValue);

		// The bound of 3 matches the three codes; adding a reason means raising it.
		if (enumValue < 0 || enumValue >= 3)
		{
			throw new IllegalArgumentException("Unsupported enum " + enumValue);
		}
	}

	public String toString()
	{
		switch(_enumValue)
		{
			case LOCATION:
				return "Location";
			case REGISTER:
				return "Register";
			case DEREGISTER:
				return "Deregister";
			default:
				throw new IllegalArgumentException();
		}
	}

	public static final BeaconReason fromString(String enumValue)
	{
		if (enumValue.equalsIgnoreCase("Location"))
		{
			return new BeaconReason(LOCATION);
		}
		if (enumValue.equalsIgnoreCase("Register"))
		{
			return new BeaconReason(REGISTER);
		}
		if (enumValue.equalsIgnoreCase("Deregister"))
		{
			return new BeaconReason(DEREGISTER);
		}
		throw new IllegalArgumentException(enumValue);
	}
}
