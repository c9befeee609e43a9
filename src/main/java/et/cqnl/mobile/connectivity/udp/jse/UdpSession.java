package et.cqnl.mobile.connectivity.udp.jse;

import et.cqnl.mobile.connectivity.BrokerConnectRequest;
import et.cqnl.mobile.connectivity.BrokerDisconnectRequest;
import et.cqnl.mobile.connectivity.BrokerWriteRequest;
import et.cqnl.mobile.connectivity.HostAddress;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Sends datagrams on one socket; nothing reads replies, so no data is signalled.
 */
final class UdpSession extends et.cqnl.mobile.connectivity.Session {

	/**
	 * DatagramSocket used by the Broker to communicate
	 */
	private DatagramSocket hostSocket;
	
	UdpSession(HostAddress remoteEndpoint, MessageDataFactory messageDataFactory) {

		super(remoteEndpoint, messageDataFactory);

		try {

			this.hostSocket = new DatagramSocket();
		} catch (SocketException e) {
		}
	}
	
	@Override
	protected void executeConnectRequest(BrokerConnectRequest request) {

		InetSocketAddress inetSocketAdddress = new InetSocketAddress(this.address.getHostName(), this.address.getPort());
		// DatagramSocket.connect sends nothing; it only fixes the peer that send uses.
		while ((request.getAttempt() < request.getMaxNrRetries()) && !this.hostSocket.isConnected()) {

			try {

				// Attempt to connect
				request.setAttempt(request.getAttempt() + 1);
				
				// A disconnect closed the socket, so a new one takes its place.
				if (this.hostSocket.isClosed()) {

					this.hostSocket = new DatagramSocket();
				}
				this.hostSocket.connect(inetSocketAdddress);
			} catch (SocketException e) {
			}
		}

		// Notify the result of connection
		if (this.hostSocket.isConnected()) {

			signalConnectionStateChange(CONNECTED);
		} else {

			signalConnectionStateChange(NOT_CONNECTED);
		}
	}

	@Override
	protected void executeDisconnectRequest(BrokerDisconnectRequest request) {

		// Disconnect and close the socket
		this.hostSocket.disconnect();
		this.hostSocket.close();
		signalConnectionStateChange(NOT_CONNECTED);
	}

	@Override
	public boolean usesConnect() {

		return true;
	}

	@Override
	protected void executeWriteRequest(BrokerWriteRequest writeRequest) {

		DatagramPacket dgForSending = null;

		byte[] content = null;
		if (writeRequest.getData() != null) {

			// The payload's bytes go out as they are.
			content = writeRequest.getData().data();
		} else {

			content = new byte[0];
		}

		if (content == null) {

			// Null arises only from a message that holds no bytes.
			throw new RuntimeException("Content cannot be null");
		} else {

			dgForSending = new DatagramPacket(content, content.length);
		}

		// Try to write only when connected...
		boolean succeeded = false;
		if (this.hostSocket.isConnected()) {

			try {

				this.hostSocket.send(dgForSending);

				// Set operation status as completed
				succeeded = true;
			} catch (IOException e) {

				// Write failed; signalled below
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

		// Close UDP socket
		this.hostSocket.close();
		this.hostSocket = null;
	}
}
