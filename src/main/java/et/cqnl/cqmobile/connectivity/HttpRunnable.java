/*
 * Performs one HTTP request, with retries, on its own thread. run builds a fresh client for each
 * attempt with ten-second connect and read timeouts and issues a GET or a JSON POST. It accepts
 * only status 200 or 201 with a body that parses as a JSON object. Failed attempts sleep for a
 * growing delay and repeat until a response arrives or maxTries attempts are used, and then the
 * listener receives the response or null. All instances share one static cookie store, so cookies
 * set by one request are sent with later ones.
 */
package et.cqnl.cqmobile.connectivity;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.io.BufferedReader;

import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONObject;

public class HttpRunnable implements Runnable {

	private static final String TAG = "HttpRunnable";
	private static final int CONNECT_TIMEOUT_IN_MS = 10000;
	private UUID trackingUUID;
	private String url;
	private String requestContent;
	private String requestMethod;
	private int maxTries;
	private CQNetLiveCommunicationResponseListener listener;
	private JSONObject response;
	private int delayPerRetryInMS;

	/**
	 * Static and shared across threads and requests so server session cookies survive between
	 * messages; getCookieStore exposes it to other code.
	 */
	private static CookieStore cookieStore = new BasicCookieStore();

	public static CookieStore getCookieStore() {
		return cookieStore;
	}

	HttpRunnable(UUID trackingUUID, String url, String requestMethod, String requestContent, int maxTries, int delayPerRetryInMS, CQNetLiveCommunicationResponseListener listener) {
		this.trackingUUID = trackingUUID;
		this.url = url;
		this.requestContent = requestContent;
		this.requestMethod = requestMethod;
		this.maxTries = maxTries;
		this.listener = listener;
		this.delayPerRetryInMS = delayPerRetryInMS;
	}

	@Override
	public void run() {
		RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Request runnable started", trackingUUID));

		int tryCount = 0;
		int httpStatus;

		// A do-while, so at least one attempt is made even when maxTries is zero or negative.
		do {

			DateTime startTS = DateTime.now();
			// Reset on each attempt, so the final log shows -1 when the last attempt threw before
			// a status was read.
			httpStatus = -1;

			// Increase trycount by 1
			tryCount++;

			try {
				RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Creating Client", trackingUUID));

				// Prepare HttpClient
				HttpClient httpClient = new DefaultHttpClient();

				// Client params
				HttpParams httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT_IN_MS);
				HttpConnectionParams.setSoTimeout(httpParameters, CONNECT_TIMEOUT_IN_MS);

				// Execute request
				HttpResponse httpResponse;
				HttpContext httpContext = new BasicHttpContext();
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

				HttpRequestBase request;

				// Any method other than "GET" is sent as a POST with the request content as a
				// UTF-8 JSON body.
				if (requestMethod.equals("GET")) {
					request = new HttpGet(url);
				} else {
					StringEntity se = new StringEntity(requestContent, "utf-8");
					request = new HttpPost(url);

					((HttpPost) request).setEntity(se);
					request.addHeader("Content-Type", "application/json");
				}

				RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Executing...", trackingUUID));

				httpResponse = httpClient.execute(request, httpContext);

				RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Executed. Getting status code...", trackingUUID));

				// Check HttpStatus code
				httpStatus = httpResponse.getStatusLine().getStatusCode();

				RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Executed. Status code: %s", trackingUUID, httpStatus));

				switch (httpStatus) {
					case 200:
					case 201: {// OK and Created
						StringBuffer sb = new StringBuffer();
						BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

						String line = "";
						// Lines are rejoined with a newline after each one and then parsed. A body
						// that is not a JSON object throws into the catch and counts as a failed
						// attempt.
						while ((line = in.readLine()) != null) {
							sb.append(line);
							sb.append("\n");
						}

						String responseString = sb.toString();

						RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Response: %s", trackingUUID, responseString));

						// Assign the response
						response = new JSONObject(responseString);
					}
					break;
					default:
						RuntimeController.getInstance().errorLog(TAG, String.format("Message: %s | Invalid status code: %s", trackingUUID, httpStatus));
				}

			} catch (Exception e) {
				RuntimeController.getInstance().errorLog(TAG, String.format("Message: %s | An error occurred while sending a message", trackingUUID), e);
			}

			DateTime stopTS = DateTime.now();

			Duration duration = new Duration(startTS, stopTS);

			RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Http request took %sms", trackingUUID, duration.getMillis()));

			// The threshold is 11000 ms, the timeout plus one second. Exceeding it is only logged
			// and does not change the retry decision.
			if (duration.getMillis() > CONNECT_TIMEOUT_IN_MS + 1000) {
				RuntimeController.getInstance().errorLog(TAG, String.format("Message: %s | Http request exceeded maximum allowed duration. Actual duration: %sms Maximum: %sms", trackingUUID, duration.getMillis(), CONNECT_TIMEOUT_IN_MS + 1000));
			}

			// If we have no response data and the trycount
			// did not exceed the maxTries then pause a little bit
			// and then try again
			if (response == null && tryCount < maxTries) {
				// Linear backoff: with a 2000 ms delay and three tries, the waits are 2000 ms
				// after the first attempt and 4000 ms after the second, with no wait after the
				// last.
				int pause = delayPerRetryInMS * tryCount;

				RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Retrying in %sms (HttpStatus: %s)", trackingUUID, pause, httpStatus));

				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					// An interrupt ends the retries at once by using up the try count.
					tryCount = maxTries;
				}
			}

		} while (response == null && tryCount < maxTries);

		RuntimeController.getInstance().debugLog(TAG, String.format("Message: %s | Message response: Path=%s, TryCount=%s, Response: %s, HttpStatus=%s", trackingUUID, url, tryCount, response != null ? response.toString() : "null", httpStatus));

		// Only send the response to the listener.
		if (listener != null) {
			// Called on this worker thread, not the UI thread, and with null when every attempt
			// failed.
			listener.handleResponse(response);
		}
	}
}
