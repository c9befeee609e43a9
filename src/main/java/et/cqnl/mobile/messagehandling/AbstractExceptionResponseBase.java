/*
 * Base for responses that report an exception: the type name becomes the given name plus
 * ".ExceptionResponse", and the exception's class name and message are carried as two text
 * parameters. The same serializeParameters writes them when sending and fills them when reading,
 * since a deserializing context returns the value it parsed. The Exception object itself is never
 * serialized; getException only returns what the first constructor was given.
 */
package et.cqnl.mobile.messagehandling;

public abstract class AbstractExceptionResponseBase extends ResponseBase
{

	private Exception originatingException = null;
	private String exceptionName;
	private String messageText;

	protected AbstractExceptionResponseBase(String interfaceName,
										   String name,
										   MessageContextBase context,
										   Direction direction,
										   Exception e)
	{
		super(interfaceName, name + ".ExceptionResponse", context, direction);
		// A null exception leaves all three fields null, so ExceptionName and MessageText go out
		// as null values.
		if(e != null)
		{
			this.originatingException = e;
			this.exceptionName   = e.getClass().getName();
			this.messageText     = e.getMessage();
		}
	}

	protected AbstractExceptionResponseBase(String interfaceName,
										   String name,
										   MessageContextBase context,
										   Direction direction)
	{
		super(interfaceName, name + ".ExceptionResponse", context, direction);
	}

	public Exception getException()
	{
		return this.originatingException;
	}

	public String getExceptionName()
	{
		return exceptionName;
	}

	public void setExceptionName(String exceptionName)
	{
		this.exceptionName = exceptionName;
	}

	public String getMessageText()
	{
		return messageText;
	}

	public void setMessageText(String exceptionMessageText)
	{
		this.messageText = exceptionMessageText;
	}

	protected void serializeParameters(ISerializingBaseContext serializationContext)
	{
		// Each result is assigned back so that, when reading, the fields take the values parsed
		// from the message text.
		exceptionName         = serializationContext.serialize("ExceptionName", exceptionName);
		messageText           = serializationContext.serialize("MessageText", messageText);
	}
}
