/*
 * Base for parameterless responses whose type name is the request name plus
 * ".NotAuthorizedResponse"; serializeParameters writes and reads nothing.
 */
package et.cqnl.mobile.messagehandling;

public abstract class AbstractNotAuthorizedResponseBase extends ResponseBase
{

	protected AbstractNotAuthorizedResponseBase(String interfaceName, String name, MessageContextBase context, Direction direction)
	{
		super(interfaceName, name + ".NotAuthorizedResponse", context, direction);
	}

	protected void serializeParameters(ISerializingBaseContext serializationContext)
	{
	}
}
