/*
 * Callbacks a Session raises for connection changes, write results and incoming messages.
 * dataAvailable returns the id of the sent message that the incoming one answers, or null. A match
 * wakes the Session worker that is waiting for that answer.
 */
package et.cqnl.mobile.connectivity;

public interface SessionListener
{
	void connectionStateChanged(Session session, ConnectionStateResult state);

	void writeResult(Session session, WriteResult state);

	String dataAvailable(Session session, MessageData data);
	
	public final class ConnectionStateResult extends et.cqnl.util.Enum
	{
		public static final int NOT_CONNECTED = 1;
		public static final int CONNECTED = 2;
		
		public ConnectionStateResult(int value)
		{
			super(value);
		}
	}

	public final class WriteResult extends et.cqnl.util.Enum
	{
		public static final int WRITE_SUCCESS = 1;
		public static final int WRITE_FAILED = 2;

		public WriteResult(int value)
		{
			super(value);
		}
	}
}
