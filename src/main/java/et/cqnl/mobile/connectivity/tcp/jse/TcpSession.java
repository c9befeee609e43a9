package et.cqnl.mobile.connectivity.tcp.jse;

import et.cqnl.mobile.connectivity.BrokerConnectRequest;
import et.cqnl.mobile.connectivity.BrokerDisconnectRequest;
import et.cqnl.mobile.connectivity.BrokerWriteRequest;
import et.cqnl.mobile.connectivity.HostAddress;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

/**
 * Holds one socket and one reader thread; the reader waits on socketReady until a connect
 * succeeds, then forwards received bytes.
 */
final class TcpSession extends Session {

	// This is the timeout given to the reader thread to finish. This constant
	// is used only in executeShutdownRequest().
	private static final int SHUTDOWN_TIMEOUT_MS = 2000;
	
	// Input buffer for data sent by the host
	private static final int IN_BUFFER_SIZE = 256;
	
	/**
	 * {@link Socket} used by the {@link Session} to actually communicate
	 */
	private Socket hostSocket = null;
	
	/**
	 * {@link Thread} used to read data sent by the host
	 */
	private EndpointReader inputThread = null;
	
	/**
	 * Input stream used to receive data from the host
	 */
	private DataInputStream inputStream = null;
	
	/**
	 * Semaphore used to allow the {@link EndpointReader} to execute when
	 * {@link #hostSocket} has been updated correctly
	 */
	private final Semaphore socketReady = new Semaphore(0, true);
	
	/**
	 * Flag defining the execution state of {@link #inputThread}
	 */
	private volatile boolean executeInputThread = true;
	
	TcpSession(HostAddress remoteEndpoint, MessageDataFactory messageDataFactory) {
		
		super(remoteEndpoint, messageDataFactory);

		this.executeInputThread = true;
		this.inputThread = new EndpointReader();
		// The reader starts here and blocks on the semaphore, so executeShutdownRequest must run
		// to end the thread.
		this.inputThread.start();
	}
	
	@Override
	protected void executeConnectRequest(et.cqnl.mobile.connectivity.BrokerConnectRequest connectRequest) {
		
		InetSocketAddress inetSocketAdddress = new InetSocketAddress(this.address.getHostName(), this.address.getPort());
		this.hostSocket = new Socket();
		// The count continues from the request's attempt field, so a reused request keeps its
		// earlier count. A timeout keeps the same socket; other IO errors get a fresh one.
		while ((connectRequest.getAttempt() < connectRequest.getMaxNrRetries()) && 
				!this.hostSocket.isConnected()) {

			try {
				
				// Count this connection attempt
				connectRequest.setAttempt(connectRequest.getAttempt() + 1);
				
				this.hostSocket.connect(inetSocketAdddress, connectRequest.getTimeoutMs());				
				
			} catch (SocketTimeoutException ste) {
				// Do nothing
			} catch (IOException ioe) {
				
				logListener.error("Socket connect", ioe);
				this.hostSocket = new Socket();
			}
		}
		
		// One permit per successful connect lets the reader start on this socket.
		if (this.hostSocket.isConnected()) {

			// Notify this Session is ready to be used
			this.socketReady.release();
			signalConnectionStateChange(CONNECTED);
		} else {
			
			try {
				
				this.hostSocket.close();
			} catch (IOException e) {
				
				logListener.error("Socket close", e);
			} finally {
				
				// Null tells writes that there is no usable socket.
				this.hostSocket = null;
			}
			
			signalConnectionStateChange(NOT_CONNECTED);
		}
	}

	@Override
	public boolean usesConnect() {

		return true;
	}
	
	@Override
	protected void executeDisconnectRequest(BrokerDisconnectRequest disconnectRequest) {
		
		try {
			
			// Close the socket
			if (this.hostSocket != null) {
				// Closing the socket ends the reader's inner loop; the reader then waits for the
				// next connect permit.
				this.hostSocket.close();
			}
		} catch (IOException ioe) {
			
			logListener.error("Socket close", ioe);
		} finally {
			
			// Notify the disconnection
			signalConnectionStateChange(NOT_CONNECTED);
		}
	}
	
	@Override
	protected void executeWriteRequest(BrokerWriteRequest writeRequest) {
		
		// Try to write only when connected...
		Socket socket = this.hostSocket;
		boolean succeeded = false;
		// Writes without a connected socket are not sent and count as failed.
		if ((socket != null) && (socket.isConnected())) {

			try {

				// Send data...
				final DataOutputStream output = new DataOutputStream(this.hostSocket.getOutputStream());
				final byte[] content = (writeRequest.getData() != null) ? writeRequest.getData().data() : new byte[0];
				output.write(content);
				output.flush();

				// Mark the write as done
				succeeded = true;
			} catch (IOException ioe) {

				logListener.error("Socket write", ioe);
			}
		}

		// Notify the result
		if (succeeded) {
			
			signalWriteResult(WRITE_SUCCESS);
		} else if (!awaitsAnswer(writeRequest)) {

			signalWriteResult(WRITE_FAILED);
		}
	}

	@Override
	protected void executeShutdownRequest() {

		// Close the input thread and associated stream
		this.executeInputThread = false;
		// The extra permit wakes a reader still waiting for a connect, so it sees the cleared flag
		// and exits.
		this.socketReady.release();

		try {

			if (this.inputStream != null) {
				// Closing the stream and socket unblocks a reader stuck in read().
				this.inputStream.close();
			}
		} catch (IOException e) {
			// Do nothing
		}
		
		// Close the Socket (if not already done)
		try {
			
			if (this.hostSocket != null) {
				this.hostSocket.close();
			}
		} catch (IOException e) {
			// Do nothing
		}
		
		try {

			// Waits at most 2000 ms; the reader may still be running when the fields below are
			// cleared.
			this.inputThread.join(SHUTDOWN_TIMEOUT_MS);
		} catch (InterruptedException ie) {
			// Do nothing
		}

		this.inputThread = null;
		this.inputStream = null;
		this.hostSocket = null;
	}
	
	// ============================================================================
	// INNER CLASS(ES)
	// ============================================================================

	/**
	 * This is the thread used to read data sent by the host. It reads the
	 * {@link DataInputStream} of the {@link #hostSocket} and passes the data
	 * on through signalDataAvailable.
	 */
	private class EndpointReader extends Thread {

		@Override
		public void run() {

			// One 256-byte buffer is reused; each signalDataAvailable call gets bytes valid up to
			// readCount.
			byte[] in = new byte[IN_BUFFER_SIZE];

			while (executeInputThread) {

				try {

					socketReady.acquire();

					// Don't do input processing if we shall stop!
					if (!executeInputThread) {
						break;
					}

					// Create the InputStream for the host
					Socket socket = hostSocket;
					try {
						
						inputStream = new DataInputStream(socket.getInputStream());
						
						// Read the input data
						int readCount = 0;
						// Loops until end of stream, a read error (logged) or the socket closes.
						while ((readCount != -1) && (socket.isConnected()) && 
								(!socket.isClosed()) && (!socket.isInputShutdown())) {

							try {

								readCount = inputStream.read(in, 0, in.length);
								
								signalDataAvailable(in, readCount);
							} catch(IOException e) {
								
								logListener.error("Socket read", e);
								break;
							}
						}
					} catch (IOException e) {

						logListener.error("InputStream create", e);
					} finally {

						// Close the InputStream
						try {
							
							if (inputStream != null) {
								inputStream.close();
							}
						} catch(IOException ioe) {
							
							logListener.error("InputStream close", ioe);	
						}
					}
				} catch (InterruptedException e) {

					// An interrupt is logged and the loop re-checks executeInputThread.
					logListener.error("Reader interrupt", e);
				}
			}
		}
	}// Endof inner-class EndpointReader
}
