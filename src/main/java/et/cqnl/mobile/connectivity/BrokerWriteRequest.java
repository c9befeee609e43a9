/*
 * Carries one outgoing message with its retry limit and its per-attempt answer timeout in
 * milliseconds. For a write that awaits an answer, Session's worker increments attempt after each
 * unanswered send and gives up once attempt reaches maxNrRetries.
 */
package et.cqnl.mobile.connectivity;

public final class BrokerWriteRequest extends BrokerRequest
{
	private MessageData data;
	private int maxNrRetries;
	private int timeoutMs;
	private int attempt;

	BrokerWriteRequest(MessageData _data, int _maxNrRetries, int _timeoutMs)
	{
		data = _data;
		maxNrRetries = _maxNrRetries;
		timeoutMs = _timeoutMs;
		attempt = 0;
	}

	public MessageData getData()
	{
		return data;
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
