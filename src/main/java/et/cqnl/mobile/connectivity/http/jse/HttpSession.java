package et.cqnl.mobile.connectivity.http.jse;

import et.cqnl.io.BufferedReader;
import et.cqnl.mobile.connectivity.BrokerConnectRequest;
import et.cqnl.mobile.connectivity.BrokerDisconnectRequest;
import et.cqnl.mobile.connectivity.BrokerWriteRequest;
import et.cqnl.mobile.connectivity.HostAddress;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each write is one HTTP POST with its own client; connect and disconnect only report state.
 */
final class HttpSession extends et.cqnl.mobile.connectivity.Session {

	HttpSession(HostAddress remoteEndpoint, MessageDataFactory messageDataFactory) {
		super(remoteEndpoint, messageDataFactory);
	}

	@Override
	protected void executeConnectRequest(BrokerConnectRequest request) {

		signalConnectionStateChange(Session.CONNECTED);
	}

	@Override
	public boolean usesConnect() {

		// No socket is held between writes, so no connect step is needed.
		return false;
	}

	@Override
	protected void executeDisconnectRequest(BrokerDisconnectRequest request) {

		signalConnectionStateChange(Session.NOT_CONNECTED);
	}

	@Override
	protected void executeWriteRequest(BrokerWriteRequest writeRequest) {

		BufferedReader in = null;
		HttpClient httpClient = null;
		String response = null;
		boolean requestSucceeded = false;
		try {

			final byte[] content;
			if (writeRequest.getData() != null) {

				content = writeRequest.getData().data();
			} else {

				// A missing payload is sent as an empty POST body.
				content = new byte[0];
			}

			// Setup timeouts
			httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			// The same timeout bounds both connecting and each wait for response data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, writeRequest.getTimeoutMs());
			HttpConnectionParams.setSoTimeout(httpParameters, writeRequest.getTimeoutMs());

			// Create and send POST request
			HttpPost httpPost = new HttpPost(this.address.getHostName());
			httpPost.setEntity(new ByteArrayEntity(content));

			// Receive response
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// Analyse response status code
			switch (httpResponse.getStatusLine().getStatusCode()) {

			// Only 200 and 201 count as success; any other status leaves response null, a failure.
			case HttpStatus.SC_OK: // Response is OK
			case HttpStatus.SC_CREATED:
				requestSucceeded = true;
				break;

			default:
				break;
			}
			if (requestSucceeded) {

				// Read the response body line by line
				StringBuffer body = new StringBuffer();
				in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line;
				while ((line = in.readLine()) != null) {
					// Line endings become \n; a body without a trailing newline gains one.
					body.append(line).append("\n");
				}
				response = body.toString();
			}
		} catch (Exception e) {

			logListener.error("Failure to write data", e);
			response = null;
		} finally { // make sure that buffered reader is closed
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
			// Closes the connection, also one whose response was not read.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Success and data are signalled only when a body was read. A failure of a write that
		// waits for an answer is signalled by the worker once its attempts are used up.
		if (response != null) {

			signalWriteResult(Session.WRITE_SUCCESS);

			// Notify the result and send the response to broker
			byte[] responseBytes = response.getBytes();
			// Bytes come from the platform default charset, as does the reader above.
			signalDataAvailable(responseBytes, responseBytes.length);
		} else if (!awaitsAnswer(writeRequest)) {

			signalWriteResult(Session.WRITE_FAILED);
		}
	}

	@Override
	protected void executeShutdownRequest() {
		// Do nothing
	}
}
