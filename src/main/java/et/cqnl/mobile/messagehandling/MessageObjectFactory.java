/*
 * Creates the empty MessageObject instances that list and object reads then fill.
 */
package et.cqnl.mobile.messagehandling;

public abstract class MessageObjectFactory
{
	public abstract MessageObject createMessageObject();
}
