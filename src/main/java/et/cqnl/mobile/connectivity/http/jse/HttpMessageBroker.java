/*
 * Creates HTTP sessions whose writes are sent as POST requests to the endpoint's host name.
 */
package et.cqnl.mobile.connectivity.http.jse;

import et.cqnl.mobile.connectivity.HostAddress;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;

public final class HttpMessageBroker extends MessageBroker {

	@Override
	public final Session getSession(HostAddress remoteEndpoint, MessageDataFactory messageDataFactory) {
		
		// Every call returns a new, unshared session.
		return new HttpSession(remoteEndpoint, messageDataFactory);
	}
}
