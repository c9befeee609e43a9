/*
 * Receives named actions from the web page, maps each name to the Actions enum and hands it to a
 * handler. The handlers write the "CQPreferences" store, call singleton controllers, clear web
 * view state or launch view intents, and report back through the given CallbackContext. Handlers
 * that block or may be slow run off the calling thread. Some run as MonitoredAsyncTask through
 * executeTask, which records them in a shared vector so checkTasks can log long runners; the door
 * handlers use Cordova's thread pool instead. All other handlers finish synchronously inside
 * execute.
 */
package et.cqnl.cqmobile.CQMobilePlugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import et.cqnl.cqmobile.ConfigureLog4J;
import et.cqnl.cqmobile.connectivity.ConnectivityConstant;
import et.cqnl.cqmobile.connectivity.RegistrationController;
import et.cqnl.cqmobile.events.UserInterfaceEventController;
import et.cqnl.cqmobile.events.UserInterfaceEventName;
import et.cqnl.cqmobile.push.NotificationController;
import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.MonitoredAsyncTask;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.CommonConfiguration;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cordova plugin entry point.
 */
public class CQMobilePlugin extends CordovaPlugin {
	/**
	 * Used as the log tag and as the prefix of monitored task names, giving for example
	 * "CQMobilePlugin.handleSkypeCall".
	 */
	private static final String TAG = "CQMobilePlugin";
	/**
	 * Threshold in milliseconds for checkTasks: an unfinished task whose duration is 2001 ms is
	 * logged, one at 2000 ms is not.
	 */
	private final long MAXIMUM_ASYNC_TASK_DURATION = 2000;
	/**
	 * Preference keys in "CQPreferences": handleSetVolume writes the first, and
	 * handleSetConfiguration writes the other four. They are public, so code outside this class
	 * can use the same keys.
	 */
	public static final String PUSH_ALARM_VOLUME = "pushAlarmVolume";
	public static final String BASE_URL = "staticBaseUrl";
	public static final String CONFIGURATION_NAME = "configurationName";
	public static final String HANDLER_URL = "handlerUrl";
	public static final String APPLICATION_NAME = "applicationName";
	/**
	 * Holds every task passed to executeTask until a later checkTasks call finds it finished. It
	 * is always locked on itself when appended to or iterated.
	 */
	private Vector<MonitoredAsyncTask> executedAsyncTasks = new Vector<MonitoredAsyncTask>();

	/**
	 * Each constant name must equal the action string sent from JavaScript exactly, because
	 * execute resolves it with the case-sensitive valueOf.
	 */
	private enum Actions {
		skypeCall, setConfiguration, clearCache, clearCookies, startLocationUpdates, stopLocationUpdates, cancelNotification, getMessageId, setVolume, fireEvent, getApplicationNativeVersion, updateLogging, sendLoggingFiles, openIvanaEasyDoor, openOptiloxClavisioDoor
	}

	/**
	 * The execute body that routes given actions.
	 *
	 * @see CordovaPlugin#execute(String, JSONArray, CallbackContext) execute
	 */
	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
		Actions actionEnum;
		try {
			try {
				// An unknown name becomes an UnsupportedOperationException, which the outer catch
				// turns into a callback error carrying the message "'x' is not a valid action".
				actionEnum = Actions.valueOf(action);
			} catch (IllegalArgumentException e) {
				throw new UnsupportedOperationException(String.format("'%s' is not a valid action", action));
			}

			switch (actionEnum) {
			case skypeCall:
				handleSkypeCall(data, callbackContext);
				break;
			case setConfiguration:
				handleSetConfiguration(data, callbackContext);
				break;
			case clearCache:
				handleClearCache(data, callbackContext);
				break;
			case clearCookies:
				handleClearCookies(data, callbackContext);
				break;
			case startLocationUpdates:
				handleStartLocationUpdates(data, callbackContext);
				break;
			case stopLocationUpdates:
				handleStopLocationUpdates(data, callbackContext);
				break;
			case cancelNotification:
				handleCancelNotification(callbackContext);
				break;
			case getMessageId:
				handleGetPushMessageId(callbackContext);
				break;
			case setVolume:
				handleSetVolume(data, callbackContext);
				break;
			case fireEvent:
				handleFireEvent(data, callbackContext);
				break;
			case getApplicationNativeVersion:
				handleGetApplicationNativeVersion(data, callbackContext);
				break;
			case updateLogging:
				handleUpdateLogging(data, callbackContext);
				break;
			case sendLoggingFiles:
				handleSendLoggingFiles(data, callbackContext);
				break;
			case openIvanaEasyDoor:
				handleOpenIvanaEasyDoor(data, callbackContext);
				break;
			case openOptiloxClavisioDoor:
				handleOpenOptiloxClavisioDoor(data, callbackContext);
				break;
			// Every current constant has a case, so this branch only fires for a constant added
			// without a handler.
			default:
				throw new UnsupportedOperationException(actionEnum + " is not implemented");
			}
		} catch (Exception e) {
			RuntimeController.getInstance().errorLog(TAG, String.format("An unhandled exception occurred while executing a " + TAG + " action (%s)", action), e);
			callbackContext.error(e.getMessage());
		}
		// Returning true tells Cordova the action was taken; failures are reported only through
		// the callback.
		return true;
	}

	/**
	 * Handle a GetApplicationNativeVersion request.
	 *
	 * @param data
	 *            (ignored)
	 * @param callbackContext
	 */
	private void handleGetApplicationNativeVersion(JSONArray data, final CallbackContext callbackContext) {
		// The version string becomes the success payload.
		callbackContext.success(RuntimeController.getInstance().getApplicationVersion());
	}

	/**
	 * Handle an UpdateLogging request.
	 *
	 * @param data
	 *            Has 2 boolean parameters: whether to enable or disable logging,
	 *            and whether to delete all log files.
	 * @param callbackContext
	 */
	private void handleUpdateLogging(JSONArray data, final CallbackContext callbackContext) {
		try {
			// Both indices are required: getBoolean throws JSONException if index 0 or 1 is
			// missing or cannot be read as a boolean, and the catch below reports that.
			boolean enable = data.getBoolean(0);
			boolean clearLogs = data.getBoolean(1);
			if (enable)
				RuntimeController.getInstance().debugLog(TAG, "Enabling logging");
			else
				RuntimeController.getInstance().debugLog(TAG, "Disabling logging");
			((CommonConfiguration) CommonConfiguration.get(ConfigurationComponent.COMMON)).setLogging(RuntimeController.getInstance().getApplicationContext(), enable);
			RuntimeController.getInstance().checkLogging();
			if (clearLogs) {
				RuntimeController.getInstance().debugLog(TAG, "Deleting logging", EnumSet.of(LogOptions.LOG_ALWAYS));
				// Runs only when the second argument is true, after the enable state has already
				// been stored.
				ConfigureLog4J.deleteLogFiles();
			}
		} catch (Exception e) {
			RuntimeController.getInstance().errorLog(TAG, "Failed updating logging state.", e, EnumSet.of(LogOptions.LOG_ALWAYS));
			callbackContext.error(e.getMessage());
		}
		callbackContext.success();
	}

	/**
	 * Handle an SendLoggingFiles request.
	 *
	 * @param data
	 *            (ignored)
	 * @param callbackContext
	 */
	private void handleSendLoggingFiles(JSONArray data, final CallbackContext callbackContext) {
		try {
			// Uses toast options so the start is announced as a short toast; a failure is logged
			// with a long toast.
			RuntimeController.getInstance().debugLog(TAG, "Sending logging files", EnumSet.of(LogOptions.TOAST_SHOW_SHORT, LogOptions.TOAST_ALLOW_ALWAYS));
			ConfigureLog4J.sendLogFiles();
		} catch (Exception e) {
			RuntimeController.getInstance().errorLog(TAG, "Failed sending logging files.", e, EnumSet.of(LogOptions.TOAST_SHOW_LONG, LogOptions.TOAST_ALLOW_ALWAYS));
			callbackContext.error(e.getMessage());
		}
		callbackContext.success();
	}

	/**
	 * Handle a FireEvent request.
	 *
	 * @param data
	 *            Has 1 string parameter: a UserInterfaceEventName constant.
	 * @param callbackContext
	 */
	private void handleFireEvent(JSONArray data, final CallbackContext callbackContext) {
		try {
			// Index 0 must be a string naming a UserInterfaceEventName constant exactly.
			String eventName = data.getString(0);

			UserInterfaceEventName eventNameEnum;
			try {
				eventNameEnum = UserInterfaceEventName.valueOf(eventName);
			} catch (IllegalArgumentException e) {
				// This is not a JSONException, so it passes this catch, reaches execute's handler
				// and is reported there as an error.
				throw new UnsupportedOperationException(String.format("'%s' is not a valid event name", eventName));
			}

			UserInterfaceEventController.getInstance().fireEvent(eventNameEnum);
		} catch (JSONException e) {
			RuntimeController.getInstance().errorLog(TAG, "Failed triggering an event.", e);
			callbackContext.error(e.getMessage());
		}
		callbackContext.success();

	}

	/**
	 * Handle a SetVolume request.
	 *
	 * @param data
	 *            Has 1 integer parameter, describing a volume percentage.
	 * @param callbackContext
	 */
	private void handleSetVolume(JSONArray data, final CallbackContext callbackContext) {
		try {
			// The value is stored unchanged: an argument of 75 is written as int 75 under
			// pushAlarmVolume.
			int volume = data.getInt(0);
			SharedPreferences.Editor editor = cordova.getActivity().getSharedPreferences("CQPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt(PUSH_ALARM_VOLUME, volume);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so later reads in the process see the new volume.
			editor.apply();

			RuntimeController.getInstance().debugLog(TAG, String.format("Set volume to %s%%", volume), EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
		} catch (JSONException e) {
			RuntimeController.getInstance().errorLog(TAG, "Failed writing push message alarm volume to shared preferences.");
			callbackContext.error(e.getMessage());
		}
		callbackContext.success();
	}

	/**
	 * Handle a getPushMessageId request.
	 *
	 * @param callbackContext
	 */
	private void handleGetPushMessageId(final CallbackContext callbackContext) {
		// Read-once value: the stored id is returned and then removed, so a second call returns
		// the empty default.
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);

		String messageId = prefs.getString(ConnectivityConstant.KEY_STARTUP_MESSAGE_ID, "");

		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(ConnectivityConstant.KEY_STARTUP_MESSAGE_ID);
		editor.apply();

		callbackContext.success(messageId);
	}

	/**
	 * Handle a cancelNotification request.
	 *
	 * @param callbackContext
	 */
	private void handleCancelNotification(final CallbackContext callbackContext) {
		// Takes no arguments from data; the string is passed to the controller as the caller
		// label.
		NotificationController.getInstance().cancelAllNotifications("CQMOBILEPLUGIN_CANCELNOTIFICATION");

		callbackContext.success();
	}

	/**
	 * Handle a stopLocationUpdates request.
	 *
	 * @param data
	 * @param callbackContext
	 */
	@Deprecated
	private void handleStopLocationUpdates(JSONArray data, final CallbackContext callbackContext) {
		// Only reports success from a background task and does no location work. It still runs
		// through executeTask, so it is tracked like any other task.
		MonitoredAsyncTask task = new MonitoredAsyncTask(TAG + ".handleStopLocationUpdates") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);

				try {
					callbackContext.success();
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
					return false;
				}

				return true;
			}
		};
		executeTask(task);
	}

	/**
	 * Handle a startLocationUpdates request.
	 *
	 * @param data
	 * @param callbackContext
	 */
	@Deprecated
	private void handleStartLocationUpdates(JSONArray data, final CallbackContext callbackContext) {
		// Same as handleStopLocationUpdates: a tracked background task that only reports success.
		MonitoredAsyncTask task = new MonitoredAsyncTask(TAG + ".handleStartLocationUpdates") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);

				try {
					callbackContext.success();
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
					return false;
				}

				return true;
			}
		};
		executeTask(task);
	}

	/**
	 * Handles the setConfiguration request, which stores the configuration in the shared preferences
	 * and restarts services and registration.
	 *
	 * @param data
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void handleSetConfiguration(JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// data[0] is the configuration name and data[1] an object that must hold handlerUrl,
		// staticBaseUrl and applicationName. A missing key makes cfg.get throw JSONException,
		// which propagates to execute.
		String configurationName = data.getString(0);
		JSONObject cfg = data.getJSONObject(1);/* handlerUrl, staticBaseUrl, applicationName */
		SharedPreferences.Editor editor = cordova.getActivity().getSharedPreferences("CQPreferences", Context.MODE_PRIVATE).edit();
		editor.putString(CONFIGURATION_NAME, configurationName);
		// String.valueOf accepts non-string JSON values, so a number 5 is stored as "5".
		editor.putString(HANDLER_URL, String.valueOf(cfg.get(HANDLER_URL)));
		editor.putString(BASE_URL, String.valueOf(cfg.get(BASE_URL)));
		editor.putString(APPLICATION_NAME, String.valueOf(cfg.get(APPLICATION_NAME)));
		// apply updates the in-memory preferences at once, so the logging check, service start and
		// registration that follow already see the new values.
		editor.apply();
		RuntimeController.getInstance().checkLogging();
		RuntimeController.getInstance().startServices();
		RegistrationController.getInstance().register();
		callbackContext.success();

	}

	/**
	 * Handle a ClearCookies request.
	 *
	 * @param data
	 * @param callbackContext
	 */
	private void handleClearCookies(JSONArray data, final CallbackContext callbackContext) {
		Log.v(TAG, "Got ClearCookies request");
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes all cookies and then also clears the web view cache, including disk files, so
		// clearCookies covers clearCache too.
		cookieManager.removeAllCookie();
		webView.clearCache(true);
		callbackContext.success();
	}

	/**
	 * Handle a ClearCache request.
	 *
	 * @param data
	 * @param callbackContext
	 */
	private void handleClearCache(JSONArray data, final CallbackContext callbackContext) {
		Log.v(TAG, "Got ClearCache request");
		// The true argument also removes cached disk files, not only the in-memory cache.
		webView.clearCache(true);
		callbackContext.success();
	}

	/**
	 * Handle a skypeCall request.
	 *
	 * @param data
	 * @param callbackContext
	 */
	private void handleSkypeCall(final JSONArray data, final CallbackContext callbackContext) {
		// Runs on a background task because skypeCall sleeps for two seconds after launching the
		// intent.
		MonitoredAsyncTask task = new MonitoredAsyncTask(TAG + ".handleSkypeCall") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);

				try {
					Log.v(TAG, "Got SkypeCall request");
					String handlerUrl = data.getString(0);
					// Index 1 must be a boolean; a missing value throws here, and the catch
					// reports the message and returns false.
					Boolean withVideoCall = data.getBoolean(1);
					skypeCall(handlerUrl, withVideoCall);
					callbackContext.success();
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
					return false;
				}

				return true;
			}
		};
		executeTask(task);
	}

	private void skypeCall(String handlerurl, Boolean withVideo) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Built by plain concatenation without encoding: handlerUrl "abc" with video true gives
		// "skype:abc?call&video=1".
		String skypeurl = "skype:" + handlerurl + "?call";
		if (withVideo)
			skypeurl += "&video=1";
		intent.setData(Uri.parse(skypeurl));

		// If no installed app handles the scheme, startActivity throws ActivityNotFoundException,
		// which the task's catch sends as the error.
		webView.getContext().startActivity(intent);
		// Blocks the worker thread for 2000 ms before success is sent. Because the threshold is
		// also 2000 ms, checkTasks logs this task as running too long if it is still unfinished
		// when a later executeTask checks after that point.
		SystemClock.sleep(2000);
	}

	/**
	 * Handle an OpenIvanaEasyDoor request.
	 *
	 * @param data
	 *            Has 1 optional string parameter: the lock identifier.
	 * @param callbackContext
	 */
	private void handleOpenIvanaEasyDoor(final JSONArray data, final CallbackContext callbackContext) {
		// The context is read on the calling thread before the work moves to the pool.
		final Context context = this.webView.getContext();

		// Work sent to Cordova's thread pool is not recorded in executedAsyncTasks, so checkTasks
		// never sees it.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					Log.v(TAG, "Got open Ivana-Easy door request");

					Intent intent = new Intent(Intent.ACTION_VIEW);

					// isNull is true both when index 0 is absent and when it holds JSON null, so
					// an empty array opens the scan URI. Otherwise the lock id is inserted
					// unencoded: "12" gives show?lock=12&caption=CQNetLive.
					if (!data.isNull(0))
						intent.setData(Uri.parse("x-simplex-app://app.local/show?lock=" + data.getString(0) + "&caption=CQNetLive"));
					else
						intent.setData(Uri.parse("x-simplex-app://app.local/scan?caption=CQNetLive"));

					context.startActivity(intent);
					callbackContext.success();
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}

	/**
	 * Handle an OpenOptiloxClavisioDoor request.
	 *
	 * @param data
	 *            Has 1 string parameter, which must be present but is not used.
	 * @param callbackContext
	 */
	private void handleOpenOptiloxClavisioDoor(final JSONArray data, final CallbackContext callbackContext) {
		final Context context = this.webView.getContext();

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					Log.v(TAG, "Got open Optilox-Clavisio door request");

					// The value is read only to require it: on an empty array getString throws,
					// the catch reports the error, and no intent is started.
					data.getString(0);

					Intent intent = new Intent(Intent.ACTION_VIEW);

					// The target URI is fixed and does not depend on the argument.
					intent.setData(Uri.parse("http://mobilekeys.nl/client/unlock"));

					context.startActivity(intent);
					callbackContext.success();
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface, org.apache.cordova.CordovaWebView)
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Besides delegating, nothing else runs here; the base class stores the cordova and
		// webView fields the handlers use.
		super.initialize(cordova, webView);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.cordova.CordovaPlugin#onPause(boolean)
	 */
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.cordova.CordovaPlugin#onResume(boolean)
	 */
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.cordova.CordovaPlugin#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Check the running tasks for long running tasks and report them.
	 */
	private void checkTasks() {
		// Holds the same lock executeTask takes to append, so a task cannot be added during this
		// pass. Removing through the iterator keeps Vector's fail-fast iterator valid.
		synchronized (executedAsyncTasks) {
			Iterator<MonitoredAsyncTask> iterator = executedAsyncTasks.iterator();
			while (iterator.hasNext()) {
				MonitoredAsyncTask task = iterator.next();
				if (task == null)
					continue;

				String threadInfo = "--";
				Thread taskThread = task.getThread();
				if (taskThread != null)
					threadInfo = String.format("'%s'/%d", taskThread.getName(), taskThread.getId());

				// An unfinished slow task is logged again on each check until it finishes, since
				// it stays in the vector.
				if (!task.isFinished() && task.getDuration() > MAXIMUM_ASYNC_TASK_DURATION)
					RuntimeController.getInstance().errorLog(TAG, String.format("Task '%s' with thread %s running too long (%dms)", task.getName(), threadInfo, task.getDuration()));

				// After a pass the vector holds only unfinished tasks, plus any added since.
				if (task.isFinished())
					iterator.remove();
			}
		}
	}

	/**
	 * Executes an async task, with some extra management and monitoring.
	 *
	 * @param task
	 */
	private void executeTask(MonitoredAsyncTask task) {
		// The check runs before the new task is added, so a fresh task is never judged in the same
		// pass.
		checkTasks();

		synchronized (executedAsyncTasks) {
			executedAsyncTasks.add(task);
		}

		// THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's default serial
		// executor, so a task sleeping in skypeCall does not hold up the others.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
