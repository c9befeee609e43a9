/*
 * Holds a message id, its raw bytes and a balanced flag. Session waits for an answer with a
 * matching id only when the message is balanced and its bytes are non-empty.
 */
package et.cqnl.mobile.connectivity;

public abstract class MessageData
{
	protected String id;
	protected byte[] messageData;
	private boolean balanced;
	
	protected MessageData(String _id, byte[] _messageData, boolean _balanced)
	{
		id = _id;
		messageData = _messageData;
		balanced = _balanced;
	}

	public abstract MessageData process(DataInterpreter transformer);
	
	public final String getId()
	{
		return id;
	}

	public final byte[] data()
	{
		return messageData;
	}

	public final boolean isBalanced()
	{
		return balanced;
	}
}
