/*
 * Keeps one broker instance per protocol code, built once in the static initializer and shared by
 * every caller. get looks up a broker by the protocol's value, and that broker hands out a Session
 * bound to a host address and a message factory.
 */
package et.cqnl.mobile.connectivity;

import et.cqnl.mobile.connectivity.http.jse.HttpMessageBroker;
import et.cqnl.mobile.connectivity.tcp.jse.TcpMessageBroker;
import et.cqnl.mobile.connectivity.udp.jse.UdpMessageBroker;

import java.util.Hashtable;

public abstract class MessageBroker
{
	private static final Hashtable BROKERS = new Hashtable(3);

	static
	{
		BROKERS.put(new Integer(Protocol.TCP_JSE), new TcpMessageBroker());
		BROKERS.put(new Integer(Protocol.UDP_JSE), new UdpMessageBroker());
		BROKERS.put(new Integer(Protocol.HTTP_JSE), new HttpMessageBroker());
	}
	
	public static MessageBroker get(Protocol protocol)
	{
		// Hashtable.get gives null for any key other than the three registered Integer codes, so
		// TCP_JME and UDP_JME find no broker here.
		return (MessageBroker)BROKERS.get(protocol.value());
	}
	
	protected MessageBroker()
	{
		/* Nothing to do */
	}
	
	public abstract Session getSession(HostAddress hostAddress, MessageDataFactory dataFactory);
	
	public static final class Protocol extends et.cqnl.util.Enum
	{
		public static final int TCP_JSE = 1;
		public static final int UDP_JSE = 2;
		public static final int HTTP_JSE = 3;
		public static final int TCP_JME = 4;
		public static final int UDP_JME = 5;

		public Protocol(int value)
		{
			super(value);
		}
	}
}
