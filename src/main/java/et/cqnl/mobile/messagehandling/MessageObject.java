/*
 * Base for objects nested inside messages. It works like MessageBase but calls neither start nor
 * end, because the enclosing message's context is already open, and it keeps the same rule that
 * serialize may run only once per instance.
 */
package et.cqnl.mobile.messagehandling;

public abstract class MessageObject
{
	private boolean serialized = false;

	public void deserialize(IDeserializingContext context)
	{
		serializeIntern(context);
	}

	public void serialize(ISerializingContext context)
		throws RuntimeException
	{
		if (serialized)
			throw new RuntimeException("Can only serialize a message object once");
		serializeIntern(context);

		serialized = true;
	}

	private void serializeIntern(ISerializingBaseContext context)
		throws IllegalArgumentException
	{
		if( context == null )
			throw new IllegalArgumentException("context");
	
		serializeParameters(context);
	}

	protected abstract void serializeParameters(ISerializingBaseContext context);
}
