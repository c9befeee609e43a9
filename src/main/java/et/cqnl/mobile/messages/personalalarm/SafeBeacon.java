package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * A Bluetooth beacon the platform marks as safe. Received in UpdateSafeBeaconsMessage (key "a")
 * and in the safe beacon list of CQ5Configuration (key "m"). The identifier is in the same form
 * as Beacon's.
 */
public class SafeBeacon extends MessageObject
{
	// @TSField("a") String
	private String identifier = "";

	public SafeBeacon()
	{
	}

	protected void serializeParameters(ISerializingBaseContext context)
	{
		identifier = context.serialize("a", identifier);
	}
}
