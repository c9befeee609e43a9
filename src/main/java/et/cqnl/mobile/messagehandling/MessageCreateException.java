/*
 * Raised when a header can't be parsed or names no known message type.
 */
package et.cqnl.mobile.messagehandling;

public class MessageCreateException extends MessageException
{
	public MessageCreateException(String interfaceName, String name, String messageId)
	{
		super(interfaceName, name, messageId);
	}
}
