package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One person to alert by SMS: a name and a mobile number. Received in the contact lists of
 * CQAlertConfiguration (key "l") and CQ5Configuration (key "k").
 */
public class Contact extends MessageObject
{
	// @TSField("a") String
	private String name = "";

	// @TSField("b") String
	private String mobileNumber = "";

	public Contact()
	{
	}

	public Contact(String name, String mobileNumber)
	{
		this.name = name;
		this.mobileNumber = mobileNumber;
	}

	public String getName()
	{
		return name;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	/**
	 * Each field is replaced by what the context returns for its key; when reading, a missing
	 * key gives null.
	 */
	protected void serializeParameters(ISerializingBaseContext context)
	{
		name = context.serialize("a", name);
		mobileNumber = context.serialize("b", mobileNumber);
	}
}
