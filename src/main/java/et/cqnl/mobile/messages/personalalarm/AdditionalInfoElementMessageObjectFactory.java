/*
 * Returns a new AdditionalInfoElement on every call, for code that holds only a
 * MessageObjectFactory.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class AdditionalInfoElementMessageObjectFactory extends MessageObjectFactory
{
	public MessageObject createMessageObject()
	{
		return new AdditionalInfoElement();
	}
}
