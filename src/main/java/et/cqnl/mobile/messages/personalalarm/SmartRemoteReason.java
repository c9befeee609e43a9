/*
 * Wraps an integer reason code for a smart remote: Update is 0, Register 1 and Deregister 2. The
 * constructor rejects any other code, and the class converts between codes and names in both
 * directions.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class SmartRemoteReason extends et.cqnl.util.Enum
{
	public static final int DEREGISTER = 2;
	private static final String DEREGISTER_S = "Deregister";
	public static final int REGISTER = 1;
	private static final String REGISTER_S = "Register";
	public static final int UPDATE = 0;
	private static final String UPDATE_S = "Update";
	
	
	public SmartRemoteReason(final int enumVal)
	{
		super(enumVal);
		
		if ((enumVal < 0) || (enumVal >= 3))
		{
			throw new IllegalArgumentException("Unsupported enum " + enumVal);
		}
	}
	
	
	@Override
	public String toString()
	{
		// The default case throws for any code other than the three constants.
		switch (_enumValue)
		{
			default:
			{
				throw new IllegalArgumentException();
			}
			
			case DEREGISTER:
			{
				return DEREGISTER_S;
			}
			
			case REGISTER:
			{
				return REGISTER_S;
			}
			
			case UPDATE:
			{
				return UPDATE_S;
			}
		}
	}
	

	/**
	 * Matching ignores case, so "register" gives code 1. Text that names none of the reasons
	 * throws IllegalArgumentException carrying that text.
	 */
	public static final SmartRemoteReason fromString(final String enumAsString)
	{
		if (enumAsString.equalsIgnoreCase(UPDATE_S))
		{
			return new SmartRemoteReason(UPDATE);
		}
		if (enumAsString.equalsIgnoreCase(REGISTER_S))
		{
			return new SmartRemoteReason(REGISTER);
		}
		if (enumAsString.equalsIgnoreCase(DEREGISTER_S))
		{
			return new SmartRemoteReason(DEREGISTER);
		}
		
		throw new IllegalArgumentException(enumAsString);
		
	}
	
}
