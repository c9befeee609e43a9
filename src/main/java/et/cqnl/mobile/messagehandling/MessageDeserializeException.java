/*
 * Raised when a created message fails to read its parameters; toString returns the message's text,
 * such as "Iface.Name with Id: 'x'", in place of the usual exception text.
 */
package et.cqnl.mobile.messagehandling;

public class MessageDeserializeException extends MessageException
{
	private String originalMessageString;

	public MessageDeserializeException(MessageBase contextMessage)
	{
		super(contextMessage.getInterfaceName(), contextMessage.getName(), contextMessage.getId());
		originalMessageString = contextMessage.toString();
	}

	public String toString()
	{
		return originalMessageString;
	}
}
