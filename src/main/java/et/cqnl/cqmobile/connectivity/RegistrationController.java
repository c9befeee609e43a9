/*
 * Registers the app with the server by sending a "RegisterMobileApp" command that carries the
 * native application version. initialize hooks a user interface listener so that each Login event
 * triggers register. The server's reply is only logged.
 */
package et.cqnl.cqmobile.connectivity;

import et.cqnl.cqmobile.events.IUserInterfaceEventListener;
import et.cqnl.cqmobile.events.UserInterfaceEventController;
import et.cqnl.cqmobile.events.UserInterfaceEventName;
import et.cqnl.cqmobile.util.RuntimeController;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationController {

	private static final String REQUEST_TYPE = "Common";
	private static final String TAG = "RegistrationController";

	private static final Integer MAX_TRIES = 3;
	private static final Integer DELAY_PER_RETRY_IN_MS = 2000;
	private static RegistrationController instance = new RegistrationController();
	private IUserInterfaceEventListener userInterfaceListener;

	public static RegistrationController getInstance() {
		return instance;
	}

	private RegistrationController() {

	}

	/**
	 * Synchronized with a null check, so repeated calls add the listener only once.
	 */
	public synchronized void initialize() {
		if (userInterfaceListener == null) {
			userInterfaceListener = new IUserInterfaceEventListener() {
				@Override
				public void handleEvent(UserInterfaceEventName event) {
					if (event == UserInterfaceEventName.Login) {
						RuntimeController.getInstance().debugLog(TAG, "Registering because of login");
						register();
					}
				}
			};

			UserInterfaceEventController.getInstance().addListener(userInterfaceListener);
		}
	}

	public void register() {
		try {
			JSONObject data = new JSONObject();
			data.put("NativeVersion", RuntimeController.getInstance().getApplicationVersion());

			// Up to three attempts, waiting 2000 ms and then 4000 ms between them. The listener
			// still runs, and logs completion, when the response is null.
			CQNetLiveCommunication.getInstance().sendMessage("RegisterMobileApp", REQUEST_TYPE, data, MAX_TRIES, DELAY_PER_RETRY_IN_MS, new CQNetLiveCommunicationResponseListener() {
				@Override
				public void handleResponse(JSONObject response) {
					RuntimeController.getInstance().debugLog(TAG, "RegisterMobileApp completed");
				}
			});
		} catch (JSONException e) {
			RuntimeController.getInstance().errorLog(TAG, "An exception occurred while registering", e);
		}
	}
}
