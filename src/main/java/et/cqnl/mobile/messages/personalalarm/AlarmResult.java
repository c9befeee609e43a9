/*
 * Alarm outcome stored as an int code 0 to 13, each code with a fixed text name. The constructor
 * rejects codes outside that range. toString gives the name, and fromString turns a name back into
 * a new instance, ignoring case. An unknown name throws IllegalArgumentException, and a null one
 * throws NullPointerException.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class AlarmResult extends et.cqnl.util.Enum
{
	/**
	 * The codes run from 0 to 13 without gaps; the constructor's bound of 14 depends on that.
	 */
	public static final int DELIVERED = 0;
	public static final int REJECTED = 1;
	public static final int RESET = 2;
	public static final int RESETMANUAL = 3;
	public static final int RESETINCALL = 4;
	public static final int RESETBYDISPATCHER = 5;
	public static final int RESETBYCAREGIVER = 6;
	public static final int RESETAUTOMATIC = 7;
	public static final int NEWALARMRECEIVED = 8;
	public static final int NOTHANDLED = 9;
	public static final int NOTDELIVERED = 10;
	public static final int NOTACCEPTED = 11;
	public static final int NOTRESET = 12;
	public static final int UNKNOWN = 13;
	/**
	 * These constants are not read by toString or fromString, which repeat the names as literals.
	 */
	private static final String DELIVERED_S = "Delivered";
	private static final String REJECTED_S = "Rejected";
	private static final String RESET_S = "Reset";
	private static final String RESETMANUAL_S = "ResetManual";
	private static final String RESETINCALL_S = "ResetInCall";
	private static final String RESETBYDISPATCHER_S = "ResetByDispatcher";
	private static final String RESETBYCAREGIVER_S = "ResetByCaregiver";
	private static final String RESETAUTOMATIC_S = "ResetAutomatic";
	private static final String NEWALARMRECEIVED_S = "NewAlarmReceived";
	private static final String NOTHANDLED_S = "NotHandled";
	private static final String NOTDELIVERED_S = "NotDelivered";
	private static final String NOTACCEPTED_S = "NotAccepted";
	private static final String NOTRESET_S = "NotReset";
	private static final String UNKNOWN_S = "Unknown";

	/**
	 * For example, new AlarmResult(14) or new AlarmResult(-1) throws "Unsupported enum" with the
	 * value.
	 */
	public AlarmResult(int enumValue)
	{
		super(enumValue);

		if (enumValue < 0 || enumValue >= 14)
		{
			throw new IllegalArgumentException("Unsupported enum " + enumValue);
		}
	}

	public String toString()
	{
		// The default branch is reached only by a code the constructor would have refused.
		switch(_enumValue)
		{
			case DELIVERED:
				return "Delivered";
			case REJECTED:
				return "Rejected";
			case RESET:
				return "Reset";
			case RESETMANUAL:
				return "ResetManual";
			case RESETINCALL:
				return "ResetInCall";
			case RESETBYDISPATCHER:
				return "ResetByDispatcher";
			case RESETBYCAREGIVER:
				return "ResetByCaregiver";
			case RESETAUTOMATIC:
				return "ResetAutomatic";
			case NEWALARMRECEIVED:
				return "NewAlarmReceived";
			case NOTHANDLED:
				return "NotHandled";
			case NOTDELIVERED:
				return "NotDelivered";
			case NOTACCEPTED:
				return "NotAccepted";
			case NOTRESET:
				return "NotReset";
			case UNKNOWN:
				return "Unknown";
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * equalsIgnoreCase compares whole strings, so "Reset" does not match "ResetManual". For
	 * example, "resetmanual" gives RESETMANUAL, 3, and "reset" gives RESET, 2.
	 */
	public static final AlarmResult fromString(String enumValue)
	{
		if (enumValue.equalsIgnoreCase("Delivered"))
		{
			return new AlarmResult(DELIVERED);
		}
		if (enumValue.equalsIgnoreCase("Rejected"))
		{
			return new AlarmResult(REJECTED);
		}
		if (enumValue.equalsIgnoreCase("Reset"))
		{
			return new AlarmResult(RESET);
		}
		if (enumValue.equalsIgnoreCase("ResetManual"))
		{
			return new AlarmResult(RESETMANUAL);
		}
		if (enumValue.equalsIgnoreCase("ResetInCall"))
		{
			return new AlarmResult(RESETINCALL);
		}
		if (enumValue.equalsIgnoreCase("ResetByDispatcher"))
		{
			return new AlarmResult(RESETBYDISPATCHER);
		}
		if (enumValue.equalsIgnoreCase("ResetByCaregiver"))
		{
			return new AlarmResult(RESETBYCAREGIVER);
		}
		if (enumValue.equalsIgnoreCase("ResetAutomatic"))
		{
			return new AlarmResult(RESETAUTOMATIC);
		}
		if (enumValue.equalsIgnoreCase("NewAlarmReceived"))
		{
			return new AlarmResult(NEWALARMRECEIVED);
		}
		if (enumValue.equalsIgnoreCase("NotHandled"))
		{
			return new AlarmResult(NOTHANDLED);
		}
		if (enumValue.equalsIgnoreCase("NotDelivered"))
		{
			return new AlarmResult(NOTDELIVERED);
		}
		if (enumValue.equalsIgnoreCase("NotAccepted"))
		{
			return new AlarmResult(NOTACCEPTED);
		}
		if (enumValue.equalsIgnoreCase("NotReset"))
		{
			return new AlarmResult(NOTRESET);
		}
		if (enumValue.equalsIgnoreCase("Unknown"))
		{
			return new AlarmResult(UNKNOWN);
		}
		// The unmatched text becomes the exception message.
		throw new IllegalArgumentException(enumValue);
	}
}
