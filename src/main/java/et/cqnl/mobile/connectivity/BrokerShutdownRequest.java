/*
 * Request that makes Session's worker run executeShutdownRequest and leave its loop.
 */
package et.cqnl.mobile.connectivity;

final class BrokerShutdownRequest extends BrokerRequest
{
	BrokerShutdownRequest()
	{
	}
}
