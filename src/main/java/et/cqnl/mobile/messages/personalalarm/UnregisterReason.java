/*
 * Wraps an integer unregister reason, PowerDown as 0 or Upgrade as 1. The constructor rejects any
 * other code, and the class converts between codes and names in both directions.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class UnregisterReason extends et.cqnl.util.Enum
{
	public static final int POWERDOWN = 0;
	private static final String POWERDOWN_S = "PowerDown";
	public static final int UPGRADE = 1;
	private static final String UPGRADE_S = "Upgrade";
	
	
	public UnregisterReason(final int enumVal)
	{
		super(enumVal);
		
		if ((enumVal < 0) || (enumVal >= 2))
		{
			throw new IllegalArgumentException("Unsupported enum " + enumVal);
		}
	}
	
	
	@Override
	public String toString()
	{
		switch (_enumValue)
		{
			default:
			{
				throw new IllegalArgumentException();
			}
			
			case POWERDOWN:
			{
				return POWERDOWN_S;
			}
			
			case UPGRADE:
			{
				return UPGRADE_S;
			}
		}
	}
	

	/**
	 * "powerdown" gives code 0 whatever its case. Any text other than the two names throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public static final UnregisterReason fromString(final String enumAsString)
	{
		if (enumAsString.equalsIgnoreCase(POWERDOWN_S))
		{
			return new UnregisterReason(POWERDOWN);
		}
		if (enumAsString.equalsIgnoreCase(UPGRADE_S))
		{
			return new UnregisterReason(UPGRADE);
		}
		
		throw new IllegalArgumentException(enumAsString);
		
	}
	
}
