/*
 * Holds the host name and port that TCP sessions use to open sockets.
 */
package et.cqnl.mobile.connectivity.tcp;

import et.cqnl.mobile.connectivity.HostAddress;

public final class SocketHostAddress extends HostAddress {
	
	public SocketHostAddress(String hostname, int port) {
		super(hostname, port);
	}
}
