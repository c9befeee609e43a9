/*
 * Raised when a response fails to read its parameters.
 */
package et.cqnl.mobile.messagehandling;

public class ResponseDeserializeException extends MessageException
{
	public ResponseDeserializeException(String interfaceName, String name, String messageId)
	{
		super(interfaceName, name, messageId);
	}
}
