package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One status line of the device, e.g. the battery level of the phone or the CQ1 connection.
 * Sent in the status list of StatusMessage (key "a").
 */
public class StatusElement extends MessageObject
{
	// @TSField("a") String: the part of the device the status is about, e.g. "CqAlert"
	private String source = "";

	// @TSField("b") String: the status key, e.g. "CqAlertStatus.BatteryLevel"
	private String name = "";

	// @TSField("c") String: e.g. "15%", or "" when the status has no value
	private String value = "";

	// @TSField("d") String: One of `DeviceStatusType.toString()` values
	private String type = "";

	// @TSField("e") String: the reason of a fault, "" when there is none
	private String faultReason = "";

	public StatusElement()
	{
	}

	/**
	 * The type is stored as its toString() text, so a null type throws NullPointerException.
	 */
	public StatusElement(String source, String name, String value, DeviceStatusType type, String faultReason)
	{
		this.source = source;
		this.name = name;
		this.value = value;
		this.type = type.toString();
		this.faultReason = faultReason;
	}

	protected void serializeParameters(ISerializingBaseContext context)
	{
		source = context.serialize("a", source);
		name = context.serialize("b", name);
		value = context.serialize("c", value);
		type = context.serialize("d", type);
		faultReason = context.serialize("e", faultReason);
	}
}
