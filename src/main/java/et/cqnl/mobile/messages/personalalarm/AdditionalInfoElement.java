package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One key/value pair of extra device information, such as a statistics counter or the device
 * model. Sent in the additional info list of RegisterMessage (key "h").
 */
public class AdditionalInfoElement extends MessageObject
{
	// @TSField("a") String
	private String key = "";

	// @TSField("b") String
	private String value = "";

	public AdditionalInfoElement()
	{
	}

	/**
	 * A null value is not written, so the element then carries only its key.
	 */
	public AdditionalInfoElement(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	protected void serializeParameters(ISerializingBaseContext context)
	{
		key = context.serialize("a", key);
		value = context.serialize("b", value);
	}
}
