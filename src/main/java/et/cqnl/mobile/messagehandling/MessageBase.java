/*
 * Root of all messages: it holds interface name, message name, direction and a context carrying
 * the id. serializeIntern drives both directions by calling start, the subclass's
 * serializeParameters, then end on the given context, and the kind of context decides whether
 * fields are written or read. Handling and exception responses throw UnsupportedException unless a
 * subclass overrides them.
 */
package et.cqnl.mobile.messagehandling;

import et.cqnl.mobile.messages.personalalarm.todevice.IDeviceHandler;
import et.cqnl.mobile.messages.personalalarm.toserver.IServerHandler;

public abstract class MessageBase
{
	private String interfaceName;
	private Direction interfaceDirection;
	private String name;
	protected MessageContextBase context;

	/**
	 * Set after the first successful serialize so a second call throws; deserialize neither checks
	 * nor sets it.
	 */
	private boolean serialized = false;

	protected MessageBase(String interfaceName, String name, MessageContextBase context, Direction interfaceDirection)
		throws IllegalArgumentException
	{
		// Empty names are rejected as well as null; the direction is not checked.
		if( interfaceName == null || interfaceName.length() == 0 )
			throw new IllegalArgumentException("interfaceName");
		if( name == null || name.length() == 0 )
			throw new IllegalArgumentException("name");
		if( context == null )
			throw new IllegalArgumentException("context");

		this.interfaceName      = interfaceName;
  	this.interfaceDirection = interfaceDirection;
		this.name               = name;
		this.context            = context;
	}

	protected MessageBase(String interfaceName, String name, Direction interfaceDirection)
	{
		// Builds a fresh context, which draws a random id.
		this(interfaceName, name, new MessageContextBase(), interfaceDirection);
	}

	public String getId()
	{
		return context.getId();
	}

	public String getMessageType()
	{
		// For example interface "A" and name "B.ExceptionResponse" give "A.B.ExceptionResponse".
		return interfaceName + "." + name;
	}

	public String getInterfaceName()
	{
	  return interfaceName;
	}

	public Direction getInterfaceDirection()
	{
	  return interfaceDirection;
	}

	public String getName()
	{
	  return name;
	}

	protected abstract void serializeParameters(ISerializingBaseContext serializationContext);

	public AbstractExceptionResponseBase createExceptionResponse(Exception e) throws UnsupportedException
	{
		throw new UnsupportedException("This message does not support exception responses");
	}

	/**
	 * The overload is chosen at compile time by the handler's declared type.
	 */
	public ResponseBase handle(IServerHandler handler) throws UnsupportedException
	{
		throw new UnsupportedException("Default message handling");
	}

	public ResponseBase handle(IDeviceHandler handler) throws UnsupportedException
	{
		throw new UnsupportedException("Default message handling");
	}

  public void deserialize(IDeserializingContext context)
  {
    serializeIntern(context);
	}

	public void serialize(ISerializingContext context)
		throws RuntimeException
	{
		if (serialized)
			throw new RuntimeException("Can only serialize a message once");
		serializeIntern(context);

    // Set only after serializeIntern returns, so a failed attempt leaves the flag false and may be
    // retried.
    serialized = true;
	}

	private void serializeIntern(ISerializingBaseContext context)
		throws IllegalArgumentException
	{
		if( context == null )
			throw new IllegalArgumentException("context");

		// The header receives the message's own id; the reading context shown only passes these
		// values on to nested contexts.
		context.start(interfaceName, name, getId());

		serializeParameters(context);

		context.end();
  }

	public String toString()
	{
		return getMessageType() + " with Id: '" + this.getId() + "'";
	}
}
