/*
 * Request without data; Session's worker passes it to executeDisconnectRequest.
 */
package et.cqnl.mobile.connectivity;

public final class BrokerDisconnectRequest extends BrokerRequest
{
	public BrokerDisconnectRequest()
	{
	}
}
