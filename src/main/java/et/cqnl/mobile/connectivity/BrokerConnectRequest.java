/*
 * Carries a connect's retry limit, its timeout in milliseconds and an attempt counter that starts
 * at 0. Session queues it from connect, and its worker hands it to executeConnectRequest.
 */
package et.cqnl.mobile.connectivity;

public final class BrokerConnectRequest extends BrokerRequest
{
	private int maxNrRetries;
	private int timeoutMs;
	private int attempt;

	BrokerConnectRequest(int maxNrRetries, int timeoutMs)
	{
		this.maxNrRetries = maxNrRetries;
		this.timeoutMs = timeoutMs;
		
		setAttempt(0);
	}

	public int getMaxNrRetries()
	{
		return maxNrRetries;
	}
	
	public int getTimeoutMs()
	{
		return timeoutMs;
	}

	public int getAttempt()
	{
		return attempt;
	}

	public void setAttempt(int attempt)
	{
		this.attempt = attempt;
	}

}
