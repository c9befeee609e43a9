package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One detected Bluetooth beacon and the strength it was received with. Sent in the beacon lists
 * of BeaconsMessage and BeaconScanSnapshot (both key "a").
 */
public class Beacon extends MessageObject
{
	// @TSField("a") String
	private String identifier = "";

	// @TSField("b") Int: received signal strength in dBm
	private int rssi = 0;

	public Beacon()
	{
	}

	protected void serializeParameters(ISerializingBaseContext context)
	{
		identifier = context.serialize("a", identifier);
		rssi = context.serialize("b", rssi);
	}
}
