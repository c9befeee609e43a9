/*
 * Returns a new BeaconScanSnapshot on every call, for code that holds only a MessageObjectFactory.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class BeaconScanSnapshotMessageObjectFactory extends MessageObjectFactory
{
	public MessageObject createMessageObject()
	{
		return new BeaconScanSnapshot();
	}
}
