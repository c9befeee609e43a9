/*
 * Marks a message as a response; the factory checks this type to pick ResponseDeserializeException
 * when reading fails.
 */
package et.cqnl.mobile.messagehandling;

public abstract class ResponseBase extends MessageBase
{
	public ResponseBase(String interfaceName, String name, MessageContextBase context, Direction direction)
	{
		super(interfaceName, name, context, direction);
	}
}
