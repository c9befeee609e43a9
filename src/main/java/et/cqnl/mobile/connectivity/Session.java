/*
 * Runs one worker thread that executes queued connect, disconnect, write and shutdown requests one
 * at a time, leaving the transport work to the subclass's execute methods. For a write that awaits
 * an answer, the worker sends while holding answerLock and then waits. The reception side calls
 * signalDataAvailable, which parses bytes through the factory and hands each message to the
 * listener. When the listener returns the awaited id, it wakes the worker. Unanswered writes are
 * resent up to their retry limit and then reported as WRITE_FAILED. destroy replaces the queue's
 * contents with a shutdown, after which the worker drops its references and ends.
 */
package et.cqnl.mobile.connectivity;

import et.cqnl.util.ArrayBlockingQueue;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public abstract class Session
{
	/**
	 * Shared instances, so states are compared by reference, as signalConnectionStateChange does
	 * with ==.
	 */
	protected static final SessionListener.ConnectionStateResult NOT_CONNECTED = new SessionListener.ConnectionStateResult(SessionListener.ConnectionStateResult.NOT_CONNECTED);
	protected static final SessionListener.ConnectionStateResult CONNECTED = new SessionListener.ConnectionStateResult(SessionListener.ConnectionStateResult.CONNECTED);

	protected static final SessionListener.WriteResult WRITE_SUCCESS = new SessionListener.WriteResult(SessionListener.WriteResult.WRITE_SUCCESS);
	protected static final SessionListener.WriteResult WRITE_FAILED = new SessionListener.WriteResult(SessionListener.WriteResult.WRITE_FAILED);

	private final String TAG = Session.class.getSimpleName();

	protected HostAddress address = null;

	private MessageDataFactory factory = null;
	private SessionListener sessionListener = null;
	protected LogListener logListener = null;

	protected Thread workerThread = null;
	protected SessionRunnable workerRunnable = null;

	/**
	 * Holds at most 20 entries. Caller threads fill it, only the worker thread drains it, and it
	 * becomes null when the worker ends.
	 */
	private ArrayBlockingQueue requestQueue;
    /*
     *  Mutex used to signal from the reception side the status of
     * handling the broker answer. Each time a balanced data message is
     * sent the worker thread has to wait for an answer. The answer is
     * received on the reception thread, and inside this thread the
     * response handling is done. When the response needs to be handled
     * by a higher application a decision needs to be made by the
     * reception thread to stop waiting for a response (on the worker
     * thread) or to forward the expected data message to the higher
     * application through the dataAvailable mechanism.
     */
	private Object answerLock = null;
    /* See above answerLock description */
    private boolean outputMessageAnswered = false;
    /* See above answerLock description */
    private String expectedInputMessageId = null;

	/**
	 * The request the worker is handling now, or null between requests. It is volatile so
	 * containsWriteRequest, running on another thread, sees the latest value.
	 */
	private volatile BrokerRequest currentRequest;

	protected Session(HostAddress _address, MessageDataFactory _factory)
	{
		address = _address;

		factory = _factory;

		sessionListener = null;

		logListener = null;

		workerThread = null;

		workerRunnable = null;

		answerLock = null;

		outputMessageAnswered = false;

		expectedInputMessageId = null;

		answerLock = new Object();

		workerRunnable = new SessionRunnable();

		// The thread is created here but not started; connect starts it. Requests queued by write
		// or disconnect before the first connect therefore wait in the queue until then.
		workerThread = new Thread(workerRunnable);

		workerThread.setName(String.format("%s.workerThread", TAG));

		requestQueue = new ArrayBlockingQueue(20);

		// No-op listeners let the signal methods and debug logging run before anything is
		// registered. NullListener returns null from dataAvailable, so while it is in place no
		// balanced write is ever answered.
		sessionListener = new NullListener();

		logListener = new NullLogListener();
	}

	/**
	 * Replaces the current listener; only one SessionListener is kept at a time.
	 */
	public void registerListener(SessionListener listener)
	{
		sessionListener = listener;
	}

	public void registerListener(LogListener _logListener)
	{
		logListener = _logListener;
	}

	protected abstract void executeWriteRequest(BrokerWriteRequest writeRequest);

	protected abstract void executeConnectRequest(BrokerConnectRequest connectRequest);

	protected abstract void executeDisconnectRequest(BrokerDisconnectRequest disconnectRequest);

	protected abstract void executeShutdownRequest();

	public abstract boolean usesConnect();

	public final synchronized void connect(int maxNrRetries, int timeoutMs)
	{
		// The isAlive check keeps a second connect from calling start on a thread that is already
		// running.
		if(!workerThread.isAlive())
			workerThread.start();

		requestQueue.add(new BrokerConnectRequest(maxNrRetries, timeoutMs));

		logListener.debug(String.format("Added connect to the queue. Current queue size: %s", requestQueue.count()));
	}

	public final void disconnect()
	{
		requestQueue.add(new BrokerDisconnectRequest());

		logListener.debug(String.format("Added disconnect to the queue. Current queue size: %s", requestQueue.count()));
	}

	/**
	 * A request the worker has already taken keeps running; only requests still waiting in the
	 * queue are dropped.
	 */
	public final synchronized void clear()
	{
		/* Leave the worker thread intact, just drop currently queued messages by flushing the queue */
		requestQueue.clear();

		logListener.debug(String.format("Cleared the queue. Current queue size: %s", requestQueue.count()));
	}

	/**
	 * Returns true when the request being executed, or any queued write, carries the same message
	 * object or one with byte-equal data. The queue is copied with toArray, so the scan runs over
	 * a snapshot while other threads add or take.
	 */
	public final boolean containsWriteRequest(MessageData data)
	{
		// Read once into a local so the volatile field can't change between the null check and the
		// comparison.
		BrokerRequest request = currentRequest;

		if(request != null && request instanceof BrokerWriteRequest)
		{
			if(compareBrokerWriteRequestData((BrokerWriteRequest)request, data))
				return true;
		}

		Object[] requests = requestQueue.toArray();

		for(int i = 0; i < requests.length; i++)
		{
			if(requests[i] instanceof BrokerWriteRequest)
			{
				if(compareBrokerWriteRequestData((BrokerWriteRequest)requests[i], data))
					return true;
			}
		}

		return false;
	}

	public final void write(MessageData data, int maxNrRetries, int timeoutMs)
	{
		requestQueue.add(new BrokerWriteRequest(data, maxNrRetries, timeoutMs));

		logListener.debug(String.format("Added write to the queue. Current queue size: %s", requestQueue.count()));
	}

	protected void signalConnectionStateChange(SessionListener.ConnectionStateResult state)
	{
		logListener.debug(String.format("Connection state changed to %s", (state == CONNECTED ? "CONNECTED" : "DISCONNECTED")));
		sessionListener.connectionStateChanged(this, state);
	}

	protected void signalWriteResult(SessionListener.WriteResult state)
	{
		sessionListener.writeResult(this, state);
	}

	/**
	 * Runs on the reception side with the received buffer and its count of valid bytes. A null
	 * buffer or a count of zero or less is ignored.
	 */
	protected void signalDataAvailable(byte[] buffer, int nrBytes)
	{
		if(buffer != null && nrBytes > 0)
		{
			Vector messages = factory.createMessages(buffer, nrBytes);

			Enumeration iterator = messages.elements();

			while(iterator.hasMoreElements())
			{
				MessageData message = (MessageData)iterator.nextElement();

				logListener.debug("Signalling incoming data");

				// The return value is the id of the sent message that this input answers, or null
				// when it answers none.
				String callbackId = sessionListener.dataAvailable(this, message);

				// This blocks while the worker holds the lock around its send, and gets through
				// once the worker waits. An answer is matched only against the id set for the
				// write now in flight; for example, while write "A" waits, a message for which the
				// listener returns "A" sets the flag, and notifyAll wakes the worker.
				synchronized(answerLock)
				{
					if(callbackId != null)
					{
						if(callbackId.equals(expectedInputMessageId))
						{
							outputMessageAnswered = true;
							answerLock.notifyAll();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns as soon as the shutdown is queued; the actual teardown happens later on the worker.
	 * Once the shutdown has run, requestQueue and logListener are null, so no method of this
	 * session may be called afterwards.
	 */
	public void destroy()
	{
		logListener.debug("destroy called");
		workerRunnable.stop();
	}

	public MessageDataFactory getFactory()
	{
		return factory;
	}

	/**
	 * Only balanced writes with data wait for an answer; the worker signals their failure itself
	 * once the attempts are used up, so the execute methods signal a failed send of the others.
	 */
	protected static boolean awaitsAnswer(BrokerWriteRequest writeRequest)
	{
		// Example: balanced data of 12 bytes awaits an answer. An empty array, null data or an
		// unbalanced message is sent once, and the worker moves on.
		return writeRequest.getData() != null && writeRequest.getData().data().length != 0 && writeRequest.getData().isBalanced();
	}

	/**
	 * Two null data values count as equal through the identity check. A null on only one side
	 * never matches.
	 */
	private boolean compareBrokerWriteRequestData(BrokerWriteRequest writeRequest, MessageData data)
	{
		boolean result = false;

		if(writeRequest.getData() == data)
		{
			result = true;
		}
		else if(writeRequest.getData() != null && data != null)
		{
			byte[] messageData = writeRequest.getData().data();
			byte[] dataData = data.data();

			if(Arrays.equals(messageData, dataData))
				result = true;
		}

		return result;
	}

	private class SessionRunnable implements Runnable
	{
		public void run()
		{
			boolean running = true;

			while(running)
			{
				try
				{
					BrokerRequest request = (BrokerRequest)requestQueue.take();
					// Set before execution, so containsWriteRequest counts a write that is being
					// sent or is still awaiting its answer.
					currentRequest = request;

					if(request instanceof BrokerConnectRequest) /* Not expecting an answer */
					{
						logListener.debug("Execute connect request");
						executeConnectRequest((BrokerConnectRequest)request);
					}
					else if(request instanceof BrokerDisconnectRequest) /* Not expecting an answer */
					{
						logListener.debug("Execute disconnect request");
						executeDisconnectRequest((BrokerDisconnectRequest)request);
					}
					else if(request instanceof BrokerWriteRequest)
					{
						boolean done = false;

						BrokerWriteRequest writeRequest = (BrokerWriteRequest)request;

						if(!awaitsAnswer(writeRequest)) /* Not expecting an answer */
						{
							logListener.debug("Execute write request with no data or not expecting an answer");
							executeWriteRequest(writeRequest);
							done = true;
						}
						else
						{
							boolean timeout = false;
							// endTime opens the answer window for the first send. After each
							// timed-out attempt it is moved forward, so every resend gets a full
							// window.
							long timeWindowMs = writeRequest.getTimeoutMs();
							long currentTimeMs = System.currentTimeMillis();
							long endTime = currentTimeMs + timeWindowMs;

							while(!timeout && !done)
							{
								synchronized(answerLock)
								{
									// Set under the lock and before sending. This makes
									// signalDataAvailable match against this message's id and
									// clears any answered flag left over from an earlier write.
									expectedInputMessageId = writeRequest.getData().getId();
									outputMessageAnswered = false;

									logListener.debug(String.format("Execute write request with data, attempt %s", writeRequest.getAttempt()));
									// Because the send happens while answerLock is held, the
									// reception side can't record the answer until wait below
									// releases the lock. An answer that arrives between the send
									// and the wait is therefore not lost.
									executeWriteRequest(writeRequest);

									while(!timeout && !outputMessageAnswered)
									{
										try
										{
											// A gap of more than 100 windows between now and
											// endTime, in either direction, is taken as a clock
											// jump and restarts the window. Example: a 5000 ms
											// window gives a 500000 ms limit; if the clock moves
											// back 10 minutes, endTime - now is about 605000, so
											// endTime becomes now + 5000.
											currentTimeMs = System.currentTimeMillis();

											/* Detect clock adjustments */
											if((endTime > currentTimeMs && endTime - currentTimeMs > timeWindowMs * 100) || (currentTimeMs > endTime && currentTimeMs - endTime > timeWindowMs * 100))
											{
                                                /* Reset the endTime so that we can continue waiting. Might not
												 * be exactly the same as before but for our intent it is close
												 * enough */
												endTime = currentTimeMs + timeWindowMs;
											}

											// After every wake-up, whether from notifyAll, the
											// wait timing out or a spurious return, the loop
											// re-reads the clock. Once endTime has passed, the
											// else branch ends this attempt.
											if(endTime - currentTimeMs > 0)
											{
												logListener.debug(String.format("Execute write request with data, attempt %s waiting %s milliseconds", writeRequest.getAttempt(), timeWindowMs));
												answerLock.wait(timeWindowMs);
											}
											else
											{
												outputMessageAnswered = false;
												timeout = true;
											}
										}
										catch (InterruptedException e)
										{
											/* Keep waiting until answered or timed out */
										}
									}

									// A timed-out attempt counts toward the limit and restarts the
									// window for the resend. timeout is cleared so the outer loop
									// goes on to send again.
									if(timeout)
									{
										logListener.debug(String.format("Execute write request with data, attempt %s timed out", writeRequest.getAttempt()));

										timeout = false;

										writeRequest.setAttempt(writeRequest.getAttempt() + 1);
										currentTimeMs = System.currentTimeMillis();
										endTime = currentTimeMs + timeWindowMs;
									}
								}

								// Stops when the write is answered or the attempts reach
								// maxNrRetries. The check follows the send, so there is at least
								// one send even with a limit of 0. Example: with maxNrRetries 3,
								// sends go out at attempts 0, 1 and 2, and attempt 3 then ends the
								// loop with done false.
								if(writeRequest.getAttempt() >= writeRequest.getMaxNrRetries() || outputMessageAnswered)
								{
									done = outputMessageAnswered;
									break;
								}
							}
						}

						// Only an unanswered write that awaits an answer gets here with done
						// false. The worker reports nothing for an answered write.
						if(!done)
						{
							logListener.debug("Execute write request with data, no answer so reporting failed");
							signalWriteResult(WRITE_FAILED);
						}
					}
					else if(request instanceof BrokerShutdownRequest)
					{
						logListener.debug("BrokerShutdownRequest found. Stop handling any more requests");
						running = false;

						// Runs before the references below are dropped, so the subclass can still
						// use address and the listeners during its shutdown.
						executeShutdownRequest();

						address = null;

						factory = null;

						sessionListener = null;

						answerLock = null;
					}

					// Handled, so a finished write no longer counts as pending.
					currentRequest = null;
				}
				catch (Exception e)
				{
					// An exception from any execute method is logged, and the loop continues with
					// the next request. No write result is signalled for a write interrupted this
					// way.
					currentRequest = null;
					logListener.error("Caught exception while processing", e);
				}
			}

			logListener.debug("Stopped handling queue");

			requestQueue = null;

			logListener = null;
		}

		/**
		 * Clearing first leaves the shutdown as the only entry, so requests still queued are
		 * dropped rather than executed. A request already being executed finishes first.
		 */
		public void stop()
		{
			logListener.debug("Runnable stop called");

			requestQueue.clear(); /* Clear remaining messages */

			requestQueue.add(new BrokerShutdownRequest()); /* Will stop next loop */
		}
	}

	private static final class NullListener implements SessionListener
	{
		public void connectionStateChanged(Session session, SessionListener.ConnectionStateResult state) { }
		public void writeResult(Session session, SessionListener.WriteResult state) {}
		public String dataAvailable(Session session, MessageData data) { return null;}
	}

	private static final class NullLogListener implements LogListener
	{
		public void info(String message) { }
		public void debug(String message) { }
		public void error(String message) { }

		public void error(String message, Exception e) { }
	}
}
