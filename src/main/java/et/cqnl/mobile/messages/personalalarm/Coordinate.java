package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One corner point of the fence. Received in the fence list of CQ5Configuration (key "l").
 */
public class Coordinate extends MessageObject
{
	// @TSField("a") Double
	private double latitude = 0.0;

	// @TSField("b") Double
	private double longitude = 0.0;

	public Coordinate()
	{
	}

	/**
	 * When reading, a missing or unparseable value gives 0.0.
	 */
	protected void serializeParameters(ISerializingBaseContext context)
	{
		latitude = context.serialize("a", latitude);
		longitude = context.serialize("b", longitude);
	}
}
