package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One platform setting as a name and its value in text form. Received in the settings lists of
 * CQAlertConfiguration (key "k") and CQ5Configuration (key "j"); the name is a configuration key
 * or "forceLogging".
 */
public class Setting extends MessageObject
{
	// @TSField("a") String
	private String name = "";

	// @TSField("b") String
	private String value = "";

	public Setting()
	{
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Each field is replaced by what the context returns for its key; when reading, a missing
	 * key gives null.
	 */
	protected void serializeParameters(ISerializingBaseContext context)
	{
		name = context.serialize("a", name);
		value = context.serialize("b", value);
	}
}
