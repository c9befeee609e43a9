package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

/**
 * One cell tower seen by the device. Sent in the tower lists of CellTowersMessage (key "f") and
 * CellTowerScanSnapshot (key "e"); the country and network codes and the radio type are in
 * those enclosing objects, not here.
 */
public class CellTower extends MessageObject
{
	// @TSField("a") Int
	private int cellId = 0;

	// @TSField("b") Int
	private int locationAreaCode = 0;

	// @TSField("c") Int: signal strength in dBm
	private int signalStrength = 0;

	public CellTower()
	{
	}

	/**
	 * When reading, a missing or unparseable value gives 0.
	 */
	protected void serializeParameters(ISerializingBaseContext context)
	{
		cellId = context.serialize("a", cellId);
		locationAreaCode = context.serialize("b", locationAreaCode);
		signalStrength = context.serialize("c", signalStrength);
	}
}
