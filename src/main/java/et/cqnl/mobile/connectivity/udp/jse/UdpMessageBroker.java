/*
 * Creates UDP sessions that send each write as one datagram over a connected datagram socket.
 */
package et.cqnl.mobile.connectivity.udp.jse;

import et.cqnl.mobile.connectivity.HostAddress;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;

public final class UdpMessageBroker extends MessageBroker {

	@Override
	public final Session getSession(HostAddress remoteEndpoint, MessageDataFactory messageDataFactory) {
		
		// Each call builds a new session, which tries to open its own datagram socket.
		return new UdpSession(remoteEndpoint, messageDataFactory);
	}

}
