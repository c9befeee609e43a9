/*
 * Sends requests to the server on background threads through HttpRunnable. sendMessage wraps the
 * caller's data in a JSON envelope with "cmd" and "data" keys, adds the request type, the device
 * ANDROID_ID and the application name, and POSTs it to the "handlerUrl" preference. downloadFile
 * GETs the "staticBaseUrl" preference joined with a path. Both methods return at once, and the
 * listener is called later on the worker thread with the parsed reply or null.
 */
package et.cqnl.cqmobile.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import et.cqnl.cqmobile.util.RuntimeController;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CQNetLiveCommunication {

	private static final String TAG = "CQNetLiveCommunication";

	private static CQNetLiveCommunication instance = new CQNetLiveCommunication();
	/**
	 * Cached application name. It stays empty, and is re-read on each message, until the
	 * preference holds a non-empty value.
	 */
	private String applicationName = "";

	public static CQNetLiveCommunication getInstance() {
		return instance;
	}

	private CQNetLiveCommunication() {
	}

	public void sendMessage(String command, String requestType, JSONObject data, int maxTries, int delayPerRetryInMS, CQNetLiveCommunicationResponseListener responseListener) {

		// Generate a tracking UUID.
		UUID trackingUUID = UUID.randomUUID();

		try {
			RuntimeController.getInstance().debugLog(TAG, String.format("sendMessage: command=%s, requestType=%s, data=%s (Message: %s)", command, requestType, data != null ? data.toString() : "null", trackingUUID));

			Context context = RuntimeController.getInstance().getApplicationContext();

			String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			SharedPreferences preferences = context.getSharedPreferences("CQPreferences", 0);
			String handlerUrl = preferences.getString("handlerUrl", "");

			// Container
			JSONObject container = getJSONContainer(command, requestType, uuid, data);

			// HttpRunnable
			HttpRunnable runnable = new HttpRunnable(trackingUUID, handlerUrl, "POST", container.toString(), maxTries, delayPerRetryInMS, responseListener);

			Thread thread = new Thread(runnable);
			thread.setName(String.format("sendMessage: command=%s, requestType=%s (Message: %s)", command, requestType, trackingUUID));
			thread.start();
		} catch (Exception e) {
			RuntimeController.getInstance().errorLog(TAG, String.format("An exception occurred while trying to send a message (Message: %s)", trackingUUID), e);
		}
	}

	public void downloadFile(String path, int maxTries, int delayPerRetryInMS, CQNetLiveCommunicationResponseListener responseListener) {
		// Generate a tracking UUID.
		UUID trackingUUID = UUID.randomUUID();

		try {
			RuntimeController.getInstance().debugLog(TAG, String.format("downloadFile: path=%s (Message: %s)", path, trackingUUID));

			Context context = RuntimeController.getInstance().getApplicationContext();
			SharedPreferences preferences = context.getSharedPreferences("CQPreferences", 0);
			String baseUrl = preferences.getString("staticBaseUrl", "");
			// Plain concatenation with no separator added: base "S/" and path "a.json" give
			// "S/a.json", so either the base or the path must carry the slash.
			String url = String.format("%s%s", baseUrl, path);

			// HttpRunnable
			HttpRunnable runnable = new HttpRunnable(trackingUUID, url, "GET", null, maxTries, delayPerRetryInMS, responseListener);

			Thread thread = new Thread(runnable);
			thread.setName(String.format("downloadFile: path=%s, (Message: %s)", path, trackingUUID));
			thread.start();
		} catch (Exception e) {
			RuntimeController.getInstance().errorLog(TAG, String.format("An exception occurred while trying to send a message (Message: %s)", trackingUUID), e);
		}
	}

	private void updateApplicationName() {
		if (applicationName.isEmpty()) {
			Context context = RuntimeController.getInstance().getApplicationContext();

			SharedPreferences preferences = context.getSharedPreferences("CQPreferences", 0);
			applicationName = preferences.getString("applicationName", "");
		}
	}

	private JSONObject getJSONContainer(String cmdValue, String requestType, String uuid, JSONObject data) {
		updateApplicationName();

		JSONObject container = new JSONObject();

		// A null payload becomes an empty object. A non-null one is modified in place, so the
		// caller's object gains the three keys below.
		if ( data == null ) {
			data = new JSONObject();
		}

		try {
			data.put(ConnectivityConstant.KEY_REQUEST_TYPE, requestType);
			data.put(ConnectivityConstant.KEY_UUID, uuid);
			data.put(ConnectivityConstant.KEY_APPLICATION_NAME, applicationName);

			container.put(ConnectivityConstant.KEY_CMD, cmdValue);
			container.put(ConnectivityConstant.KEY_DATA, data);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return container;
	}

}
