/*
 * Package-private base type of every request Session's worker takes from its queue.
 */
package et.cqnl.mobile.connectivity;

abstract class BrokerRequest
{
	BrokerRequest()
	{
	}
}
