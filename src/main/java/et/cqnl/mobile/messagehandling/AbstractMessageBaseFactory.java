/*
 * Turns a text message into a MessageBase. The header "interface|name|id|" picks the concrete type
 * through createEmptyMessage, which subclasses override, and the message's own deserialize reads
 * the rest through a TextDeserializingContext over the same tokenizer. Header failures and unknown
 * types raise MessageCreateException; failures while reading parameters raise
 * ResponseDeserializeException for responses and MessageDeserializeException otherwise.
 */
package et.cqnl.mobile.messagehandling;

public class AbstractMessageBaseFactory
{

	private final static String PIPE = "|";

	public AbstractMessageBaseFactory()
	{
	}

	public MessageBase createMessage(String message) throws MessageCreateException, ResponseDeserializeException, MessageDeserializeException
	{
	  return createMessage(message, null);
	}

	public MessageBase createMessage(String message, byte[] rawMessage) throws MessageCreateException, ResponseDeserializeException, MessageDeserializeException
	{
		String interfaceName = "";
		String name          = "";
		String id            = "";

		StringTokenizer mst = new StringTokenizer(message);
		// The context shares the tokenizer, so once the three header fields are consumed it
		// continues reading right after them.
		IDeserializingContext dc = new TextDeserializingContext(mst, rawMessage);

		// Determine the message type (based on interface name and message name)

		try
		{
			interfaceName = mst.getStringTo(PIPE);
			name          = mst.getStringTo(PIPE);
			id            = mst.getStringTo(PIPE);

		}
		catch(Exception e)
		{
			// The names hold whatever was read before the failure, or stay empty; the id is always
			// reported as empty here.
			throw new MessageCreateException(interfaceName, name, "");
		}

		// create the message

		MessageBase m = createEmptyMessage(interfaceName, name, new MessageContextBase(id));
		if( m == null )
		{
			throw new MessageCreateException(interfaceName, name, id);
		}

		// now deserialize the message

		try
		{
			m.deserialize(dc);
		}
		catch(Exception e)
		{
			if( m instanceof ResponseBase )
			{
				throw new ResponseDeserializeException(interfaceName, name, id);
			}
			else
			{
				throw new MessageDeserializeException(m);
			}
		}

		return m;
	}

	protected MessageBase createEmptyMessage(String interfaceName, String name, MessageContextBase cntx)
	{
		// The base version knows no types, so this factory on its own rejects every message with
		// MessageCreateException.
		return null;
	}
}
