/*
 * Lets the web layer read and watch configuration components through Cordova. execute maps the
 * action name onto the Actions enum and dispatches it. get loads one named component and answers
 * with its JSON. setCallback stores the caller's callback context and registers this plugin as
 * state handler on the alarm, peripheral, location and statistic components. Each registered
 * component then reports through signalStateChange, which forwards its JSON over the stored
 * context, so setCallback has to run before any change can reach the web side.
 */
package et.cqnl.cqalert.CQConfigurationPlugin;

import et.cqnl.cqmobile.CQCordovaPlugin;
import et.cqnl.cqmobile.util.MonitoredAsyncTask;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.ConfigurationCallback;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CQConfigurationPlugin extends CQCordovaPlugin
		implements ConfigurationCallback {
	private String TAG = "CQConfigurationPlugin";
	/**
	 * Holds the context from the latest setCallback; each new setCallback replaces it, so only the
	 * most recent caller receives pushed configurations.
	 */
	private CallbackContext callback = null;

	private enum Actions {
		get,
		setCallback
	}


   @Override
   public void signalStateChange(ConfigurationComponent component, Configuration config) {
      RuntimeController.getInstance().debugLog(TAG,
            String.format("signalStateChange for %s: %s", component, config.getJSONObject()));

      // All components share this one context, so the receiver can tell them apart only by the
      // JSON content.
      sendPluginResult(this.callback, PluginResult.Status.OK, config.getJSONObject(), true);
   }

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String act, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		RuntimeController.getInstance().debugLog(TAG,"execute: " + act);
		Actions actValue = null;

		try {
			try {
				// valueOf needs an exact, case-sensitive match such as "get"; a null act throws
				// NullPointerException instead, which skips the inner catch and lands in the outer
				// one.
				actValue = Actions.valueOf(act);
			} catch (IllegalArgumentException e) {
				throw new UnsupportedOperationException("'" + act + "' is not a valid action");
			}

			switch (actValue) {
				case get:
					handleGet(data, callbackContext);
					break;
				case setCallback:
					handleSetCallback(data, callbackContext);
					break;
				default:
					throw new UnsupportedOperationException(actValue.toString() + " is not implemented");
			}
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}

		// Returns true even on failure, so errors reach the caller only through
		// callbackContext.error.
		return true;
	}


	private void handleGet(final JSONArray data, final CallbackContext callbackContext) {
		this.executeTask(new MonitoredAsyncTask("ConfigurationPlugin.handleGet") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);
				try {
					// The first array element names the component and must equal a
					// ConfigurationComponent constant exactly; a missing element throws
					// JSONException, which the catch below reports.
					String componentString = data.getString(0);
					ConfigurationComponent component = null;

					try {
						component = ConfigurationComponent.valueOf(componentString);
					} catch (IllegalArgumentException e) {
						throw new UnsupportedOperationException("'" + componentString + "' is not a valid component");
					}

					Configuration config = Configuration.get(component);
					// Loads with the application context before serializing, so the answer carries
					// the freshly loaded values.
					config.load(RuntimeController.getInstance().getApplicationContext());
					callbackContext.success(config.getJSONObject());
					return true;
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
				return false;
			}
		});
	}

	private void handleSetCallback(final JSONArray data, final CallbackContext callbackContext) {
		this.executeTask(new MonitoredAsyncTask(
				"CQConfigurationPlugin.handleSetCallback") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);

				try {
					// Set before any handler is registered, because the signal calls below can
					// invoke signalStateChange at once and it reads this field.
					CQConfigurationPlugin.this.callback = callbackContext;
					Configuration alarm = Configuration.get(ConfigurationComponent.ALARM);
					Configuration peripheral = Configuration.get(ConfigurationComponent.PERIPHERAL);
					Configuration location = Configuration.get(ConfigurationComponent.LOCATION);
					Configuration statistic = Configuration.get(ConfigurationComponent.STATISTIC);

					// Each component is registered and then told to signal, so the caller gets the
					// current state of all four right after subscribing; no success is sent, and
					// results come only via signalStateChange.
					alarm.registerStateCallbackHandler(CQConfigurationPlugin.this);
					alarm.signalSettingValueChanged();

					peripheral.registerStateCallbackHandler(CQConfigurationPlugin.this);
					peripheral.signalSettingValueChanged();

					location.registerStateCallbackHandler(CQConfigurationPlugin.this);
					location.signalSettingValueChanged();

					statistic.registerStateCallbackHandler(CQConfigurationPlugin.this);
					statistic.signalSettingValueChanged();

					return true;
				} catch (Exception e) {
					RuntimeController.getInstance().errorLog(TAG,
							"Unhandled exception occurred during handleSetCallback.", e);
					sendPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage(), true);
				}

				return false;
			}
		});
	}
}
