package et.cqnl.mobile.messagehandling;

/**
 * Checked base of the errors met while creating or reading a message; names the message's
 * interface, name and id.
 */
public class MessageException extends Exception
{
	public MessageException(String interfaceName, String name, String messageId)
	{
		super(String.format("%s|%s|%s", interfaceName, name, messageId));
	}
}
