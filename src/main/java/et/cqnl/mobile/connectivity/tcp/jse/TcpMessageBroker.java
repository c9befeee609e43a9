/*
 * Creates TCP sessions, which open a socket on connect and read replies on their own thread.
 */
package et.cqnl.mobile.connectivity.tcp.jse;

import et.cqnl.mobile.connectivity.HostAddress;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;

public final class TcpMessageBroker extends MessageBroker {

	@Override
	public final Session getSession(HostAddress remoteEndpoint, MessageDataFactory messageDataFactory) {
		
		// Each call starts another reader thread.
		return new TcpSession(remoteEndpoint, messageDataFactory);
	}
}
