package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * Location of the device as estimated by the server from the reported cell towers. Received in
 * the OK response of CellTowersMessage (key "h"). Keys follow GpsLocationSnapshot.
 */
public class GeoLocation extends MessageObject
{
	// @TSField("a") Double
	private double latitude = 0.0;

	// @TSField("b") Double
	private double longitude = 0.0;

	// @TSField("c") Double: accuracy radius in meters
	private double accuracy = 0.0;

	public GeoLocation()
	{
	}

	/**
	 * When reading, a missing or unparseable value gives 0.0.
	 */
	protected void serializeParameters(ISerializingBaseContext context)
	{
		latitude = context.serialize("a", latitude);
		longitude = context.serialize("b", longitude);
		accuracy = context.serialize("c", accuracy);
	}
}
