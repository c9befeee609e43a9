/*
 * Alarm reason stored as an int code 0 to 27, each code with a fixed text name. The constructor
 * rejects any code outside that range. toString maps a code to its name, and fromString maps a
 * name back to a new instance, ignoring case, so fromString(r.toString()) yields the same code. An
 * unknown name throws IllegalArgumentException, and a null name throws NullPointerException at the
 * first equalsIgnoreCase call.
 */
package et.cqnl.mobile.messages.personalalarm;

public final class AlarmReason extends et.cqnl.util.Enum
{
	/**
	 * The codes run from 0 to 27 without gaps, which the constructor's range check relies on. A
	 * new reason would take 28 and need the bound of 28 raised, plus a case in toString and a
	 * branch in fromString.
	 */
	public static final int CAREDEFAULT = 0;
	public static final int CAREALTERNATE = 1;
	public static final int CAREWANDER = 2;
	public static final int CAREASSISTANCE = 3;
	public static final int CARESERVICE = 4;
	public static final int CARETECHNICAL = 5;
	public static final int CAREBATTERYLOW = 6;
	public static final int CARETEST = 7;
	public static final int CAREMEDICAL = 8;
	public static final int CAREACOUSTIC = 9;
	public static final int CARECLOSED = 10;
	public static final int ACCESSVISITOR = 11;
	public static final int ACCESSTECHNICAL = 12;
	public static final int ACCESSCLOSED = 13;
	public static final int SECURITYFIRE = 14;
	public static final int SECURITYCO = 15;
	public static final int SECURITYINTRUDER = 16;
	public static final int SECURITYPS = 17;
	public static final int SECURITYTECHNICAL = 18;
	public static final int SECURITYBATTERYLOW = 19;
	public static final int SECURITYCLOSED = 20;
	public static final int GENERALUSERDEFINED1 = 21;
	public static final int GENERALUSERDEFINED2 = 22;
	public static final int GENERALUSERDEFINED3 = 23;
	public static final int CONTROLTECHNICAL = 24;
	public static final int CONTROLCLOSED = 25;
	/**
	 * CAREEMERGENCY and CAREMONITORING come after the control codes, so the numbers do not follow
	 * the Care, Access, Security, General, Control grouping.
	 */
	public static final int CAREEMERGENCY = 26;
	public static final int CAREMONITORING = 27;
	/**
	 * toString and fromString do not read these _S constants; they use their own literals.
	 * Renaming a reason therefore means editing the constant, the case and the branch.
	 */
	private static final String CAREDEFAULT_S = "CareDefault";
	private static final String CAREALTERNATE_S = "CareAlternate";
	private static final String CAREWANDER_S = "CareWander";
	private static final String CAREASSISTANCE_S = "CareAssistance";
	private static final String CARESERVICE_S = "CareService";
	private static final String CARETECHNICAL_S = "CareTechnical";
	private static final String CAREBATTERYLOW_S = "CareBatteryLow";
	private static final String CARETEST_S = "CareTest";
	private static final String CAREMEDICAL_S = "CareMedical";
	private static final String CAREACOUSTIC_S = "CareAcoustic";
	private static final String CARECLOSED_S = "CareClosed";
	private static final String ACCESSVISITOR_S = "AccessVisitor";
	private static final String ACCESSTECHNICAL_S = "AccessTechnical";
	private static final String ACCESSCLOSED_S = "AccessClosed";
	private static final String SECURITYFIRE_S = "SecurityFire";
	private static final String SECURITYCO_S = "SecurityCO";
	private static final String SECURITYINTRUDER_S = "SecurityIntruder";
	private static final String SECURITYPS_S = "SecurityPS";
	private static final String SECURITYTECHNICAL_S = "SecurityTechnical";
	private static final String SECURITYBATTERYLOW_S = "SecurityBatteryLow";
	private static final String SECURITYCLOSED_S = "SecurityClosed";
	private static final String GENERALUSERDEFINED1_S = "GeneralUserDefined1";
	private static final String GENERALUSERDEFINED2_S = "GeneralUserDefined2";
	private static final String GENERALUSERDEFINED3_S = "GeneralUserDefined3";
	private static final String CONTROLTECHNICAL_S = "ControlTechnical";
	private static final String CONTROLCLOSED_S = "ControlClosed";
	private static final String CAREEMERGENCY_S = "CareEmergency";
	private static final String CAREMONITORING_S = "CareMonitoring";

	/**
	 * super must run first, so the base class receives the value before the range check. For
	 * example, new AlarmReason(28) throws "Unsupported enum 28".
	 */
	public AlarmReason(int enumValue)
	{
		super(enumValue);

		if (enumValue < 0 || enumValue >= 28)
		{
			throw new IllegalArgumentException("Unsupported enum " + enumValue);
		}
	}

	public String toString()
	{
		// _enumValue is inherited. For every value the constructor accepts, one case matches, so
		// the default branch only throws for a value set some other way.
		switch(_enumValue)
		{
			case CAREDEFAULT:
				return "CareDefault";
			case CAREALTERNATE:
				return "CareAlternate";
			case CAREWANDER:
				return "CareWander";
			case CAREASSISTANCE:
				return "CareAssistance";
			case CARESERVICE:
				return "CareService";
			case CARETECHNICAL:
				return "CareTechnical";
			case CAREBATTERYLOW:
				return "CareBatteryLow";
			case CARETEST:
				return "CareTest";
			case CAREMEDICAL:
				return "CareMedical";
			case CAREACOUSTIC:
				return "CareAcoustic";
			case CARECLOSED:
				return "CareClosed";
			case ACCESSVISITOR:
				return "AccessVisitor";
			case ACCESSTECHNICAL:
				return "AccessTechnical";
			case ACCESSCLOSED:
				return "AccessClosed";
			case SECURITYFIRE:
				return "SecurityFire";
			case SECURITYCO:
				return "SecurityCO";
			case SECURITYINTRUDER:
				return "SecurityIntruder";
			case SECURITYPS:
				return "SecurityPS";
			case SECURITYTECHNICAL:
				return "SecurityTechnical";
			case SECURITYBATTERYLOW:
				return "SecurityBatteryLow";
			case SECURITYCLOSED:
				return "SecurityClosed";
			case GENERALUSERDEFINED1:
				return "GeneralUserDefined1";
			case GENERALUSERDEFINED2:
				return "GeneralUserDefined2";
			case GENERALUSERDEFINED3:
				return "GeneralUserDefined3";
			case CONTROLTECHNICAL:
				return "ControlTechnical";
			case CONTROLCLOSED:
				return "ControlClosed";
			case CAREEMERGENCY:
				return "CareEmergency";
			case CAREMONITORING:
				return "CareMonitoring";
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Compares against each name in code order and returns on the first match. Because the names
	 * differ from one another, the order does not change the result. For example, "securityco"
	 * gives SECURITYCO, 15.
	 */
	public static final AlarmReason fromString(String enumValue)
	{
		if (enumValue.equalsIgnoreCase("CareDefault"))
		{
			return new AlarmReason(CAREDEFAULT);
		}
		if (enumValue.equalsIgnoreCase("CareAlternate"))
		{
			return new AlarmReason(CAREALTERNATE);
		}
		if (enumValue.equalsIgnoreCase("CareWander"))
		{
			return new AlarmReason(CAREWANDER);
		}
		if (enumValue.equalsIgnoreCase("CareAssistance"))
		{
			return new AlarmReason(CAREASSISTANCE);
		}
		if (enumValue.equalsIgnoreCase("CareService"))
		{
			return new AlarmReason(CARESERVICE);
		}
		if (enumValue.equalsIgnoreCase("CareTechnical"))
		{
			return new AlarmReason(CARETECHNICAL);
		}
		if (enumValue.equalsIgnoreCase("CareBatteryLow"))
		{
			return new AlarmReason(CAREBATTERYLOW);
		}
		if (enumValue.equalsIgnoreCase("CareTest"))
		{
			return new AlarmReason(CARETEST);
		}
		if (enumValue.equalsIgnoreCase("CareMedical"))
		{
			return new AlarmReason(CAREMEDICAL);
		}
		if (enumValue.equalsIgnoreCase("CareAcoustic"))
		{
			return new AlarmReason(CAREACOUSTIC);
		}
		if (enumValue.equalsIgnoreCase("CareClosed"))
		{
			return new AlarmReason(CARECLOSED);
		}
		if (enumValue.equalsIgnoreCase("AccessVisitor"))
		{
			return new AlarmReason(ACCESSVISITOR);
		}
		if (enumValue.equalsIgnoreCase("AccessTechnical"))
		{
			return new AlarmReason(ACCESSTECHNICAL);
		}
		if (enumValue.equalsIgnoreCase("AccessClosed"))
		{
			return new AlarmReason(ACCESSCLOSED);
		}
		if (enumValue.equalsIgnoreCase("SecurityFire"))
		{
			return new AlarmReason(SECURITYFIRE);
		}
		if (enumValue.equalsIgnoreCase("SecurityCO"))
		{
			return new AlarmReason(SECURITYCO);
		}
		if (enumValue.equalsIgnoreCase("SecurityIntruder"))
		{
			return new AlarmReason(SECURITYINTRUDER);
		}
		if (enumValue.equalsIgnoreCase("SecurityPS"))
		{
			return new AlarmReason(SECURITYPS);
		}
		if (enumValue.equalsIgnoreCase("SecurityTechnical"))
		{
			return new AlarmReason(SECURITYTECHNICAL);
		}
		if (enumValue.equalsIgnoreCase("SecurityBatteryLow"))
		{
			return new AlarmReason(SECURITYBATTERYLOW);
		}
		if (enumValue.equalsIgnoreCase("SecurityClosed"))
		{
			return new AlarmReason(SECURITYCLOSED);
		}
		if (enumValue.equalsIgnoreCase("GeneralUserDefined1"))
		{
			return new AlarmReason(GENERALUSERDEFINED1);
		}
		if (enumValue.equalsIgnoreCase("GeneralUserDefined2"))
		{
			return new AlarmReason(GENERALUSERDEFINED2);
		}
		if (enumValue.equalsIgnoreCase("GeneralUserDefined3"))
		{
			return new AlarmReason(GENERALUSERDEFINED3);
		}
		if (enumValue.equalsIgnoreCase("ControlTechnical"))
		{
			return new AlarmReason(CONTROLTECHNICAL);
		}
		if (enumValue.equalsIgnoreCase("ControlClosed"))
		{
			return new AlarmReason(CONTROLCLOSED);
		}
		if (enumValue.equalsIgnoreCase("CareEmergency"))
		{
			return new AlarmReason(CAREEMERGENCY);
		}
		if (enumValue.equalsIgnoreCase("CareMonitoring"))
		{
			return new AlarmReason(CAREMONITORING);
		}
		// The exception message is the unmatched input itself.
		throw new IllegalArgumentException(enumValue);
	}
}
