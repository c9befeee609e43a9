/*
 * Connects a Cordova web app to the alarming part of CQService. On initialize the plugin binds to
 * CQService with flags 0, so the binding only completes once that service is running. When it
 * connects, the plugin takes the AlarmingService sub-service and registers a StateCallbackHandler
 * on its facade. execute maps the action string to Actions and runs each handler as a
 * MonitoredAsyncTask. Results go back through that call's CallbackContext, while facade state
 * events are turned into AlarmStateObject JSON and sent to the context stored by setCallback. The
 * fields alarmingService, stateCallbackHandler and callback are shared between the binder
 * callbacks, execute and the background tasks.
 */
package et.cqnl.cqalert.CQAlarmingPlugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import et.cqnl.cqmobile.CQCordovaPlugin;
import et.cqnl.cqmobile.util.MonitoredAsyncTask;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.AlarmStateListener;
import et.cqnl.mobile.alarm.AlarmingFacade;
import et.cqnl.mobile.alarm.AlarmingService;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.service.CQService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class of the Alarming Cordova Plugin.
 */
public class CQAlarmingPlugin extends CQCordovaPlugin
{
    /**
     * Shared by the RuntimeController logs and the Log.e calls in StateCallbackHandler.
     */
    private static String TAG = "AlarmingPlugin"; // tag for logging

    /**
     * Set only in onServiceConnected and cleared on disconnect, so it is null whenever no binding
     * is live; every user either checks it or goes through getAlarmFacade.
     */
    private AlarmingService alarmingService = null;
    /**
     * Context handed over by the latest setCallback; each call replaces it, and state events are
     * dropped while it is null.
     */
    private CallbackContext callback = null;
    /**
     * Created lazily by UpdateConnections once a facade exists, and set back to null by
     * stopAlarmingFacade so that a later UpdateConnections builds and registers a new one.
     */
    private StateCallbackHandler stateCallbackHandler = null;
    /**
     * Application context taken from the web view; bindService and unbindService must both use
     * this same context for the binding to be released.
     */
    private Context context = null;
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
            RuntimeController.getInstance().debugLog(TAG, "onServiceDisconnected");
            // Clearing the reference makes getAlarmFacade throw IllegalStateException instead of
            // using a service that has gone away.
            alarmingService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
            RuntimeController.getInstance().debugLog(TAG, String.format("onServiceConnected: %s", name));
			// Assumes the binder is a CQService.LocalBinder; any other binder type fails here with
			// ClassCastException.
			CQService cqService = ((CQService.LocalBinder)service).getService();
            alarmingService = (AlarmingService)cqService.getSubService(AlarmingService.class);
            // Registers the listener as soon as a facade can be reached; if the facade is not
            // started yet this only logs, and handleStartAlarmingFacade calls UpdateConnections
            // again later.
            UpdateConnections();
		}
	};

    /**
     * Additional plugin initialization
     * @param cordova cordova interface
     * @param webView cordova web view
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        context = webView.getContext().getApplicationContext();
        // Binding is asynchronous: alarmingService stays null until onServiceConnected runs.
        bindService();
    }

    /**
     * Releases the binding made in initialize when Cordova destroys the plugin.
     */
    @Override
    public void onDestroy()
    {
        // Unbinds before the base class tears down, while context is still set.
        unbindService();
        super.onDestroy();
    }

    private void bindService()
    {
        Intent bindIntent = new Intent(context, CQService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so this binding does not start CQService; mConnection is
        // only called once the service is running.
        context.bindService(bindIntent, mConnection, 0);
    }

    private void unbindService()
    {
        context.unbindService(mConnection);
    }

    /**
     * Update all status listeners
     */
    private synchronized void UpdateConnections()
    {
        // Synchronized because it runs from onServiceConnected and execute on the main thread and
        // from the start task on a background thread. The handler is created only when a facade
        // exists, so a call made before the service connects leaves it null.
        if( stateCallbackHandler == null  )
        {
            RuntimeController.getInstance().debugLog(TAG, "UpdateConnections: creating stateCallbackHandler");
            if( alarmingService == null || alarmingService.getAlarmingFacade() == null )
            {
                RuntimeController.getInstance().debugLog(TAG, "UpdateConnections failed: no alarming facade");
            }
            else
            {
                stateCallbackHandler = new StateCallbackHandler();
            }
        }

        // Registration happens on every call, not only right after creation, so an existing
        // handler also reaches a facade that appeared after a reconnect or restart.
        if ( alarmingService != null &&  alarmingService.getAlarmingFacade() != null )
        {
            if( stateCallbackHandler != null )
            {
                alarmingService.getAlarmingFacade().registerStateListener(stateCallbackHandler);
            }
        }
    }

    /**
     * Plugin action
     * @param action action name
     * @param data action data in JSON format
     * @param callbackContext plugin callback context
     * @return always true; errors are reported through the callback context
     * @throws JSONException
     */
	@Override
	public boolean execute(String action,
			JSONArray data,
			final CallbackContext callbackContext)
					throws JSONException
	{
		RuntimeController.getInstance().debugLog(TAG, "execute: " + action);
		try
		{
            // The context is refreshed on each call, after initialize already set it.
            context = webView.getContext().getApplicationContext();
            // Runs before every action, so a facade started since the last call gets the state
            // listener before the handler executes.
            UpdateConnections();

			Actions parsedAction;
			try
			{
				// valueOf is case-sensitive: "Alarm" or "startalarmingfacade" fail here and are
				// reported through callbackContext.error with the message built below.
				parsedAction = Actions.valueOf(action);
			} catch (IllegalArgumentException ex)
			{
				String errorMessage = "'" + action + "' is not a valid action";
				throw new UnsupportedOperationException(errorMessage);
			}
    
			switch (parsedAction)
			{
            case startAlarmingFacade:
                // recreate intent and rebind service
                unbindService();
                // The new binding connects asynchronously, so the start task below may still see
                // the previous alarmingService, or null, when it runs.
                bindService();
                handleStartAlarmingFacade(data, callbackContext);
                break;

            case stopAlarmingFacade:
                handleStopAlarmingFacade(data, callbackContext);
                break;

			case alarm:
				handleAlarm(data, callbackContext);
				break;
    
			case reset:
				handleReset(data, callbackContext);
				break;
    
			case requestState:
				handleRequestState(data, callbackContext);
				break;
    
            case setCallback:
                handleSetCallback(data, callbackContext);
                break;

            case setConfiguration:
                handleSetConfiguration(data, callbackContext);
                break;

			// Every current constant has its own case; this branch only matters if a constant is
			// added without a handler.
			default:
				String errorMessage = parsedAction.toString() + " is not implemented";
				throw new UnsupportedOperationException(errorMessage);
			}
		} catch (Exception e)
		{
			// Catches only failures raised on this thread, such as an unknown action; failures
			// inside the background tasks are reported by each task itself.
			RuntimeController.getInstance().errorLog(TAG, String.format("An error occurred while executing %s", action), e);
			callbackContext.error(e.getMessage());
		}
		// Returning true stops Cordova from sending its own invalid-action error, because any
		// error has already been reported through callbackContext.
		return true;
	}

    /**
     * Returns the alarming facade.
     * Throws an exception if the facade is not found.
     * @return alarming facade
     */
	private AlarmingFacade getAlarmFacade()
	{
        // Both the binding and the facade must exist, and every alarm, reset, requestState and
        // setConfiguration call depends on this check.
        if( alarmingService == null || alarmingService.getAlarmingFacade() == null )
		{
			throw new IllegalStateException("no alarming facade found");
		}
		return alarmingService.getAlarmingFacade();
	}

    /**
     * Start Alarming Facade.
     * @param data 0-array - not used
     * @param callbackContext plugin callback context
     */
    private void handleStartAlarmingFacade( final JSONArray data, final CallbackContext callbackContext )
    {
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleStartAlarmingFacade")
                {
                    @Override
                    public Boolean doInBackground(Object... params)
                    {
                        super.doInBackground(params);
                        try
                        {
                            // Starts the facade only when the service is bound and no facade
                            // exists yet. With no service, or with a facade already running,
                            // nothing is started and success is still reported.
                            if( alarmingService != null && alarmingService.getAlarmingFacade() == null )
                            {
                                alarmingService.startAlarmFacade();
                                // The facade has just appeared, so the listener is created and
                                // registered now instead of waiting for the next execute.
                                UpdateConnections();
                            }
                            callbackContext.success();
                            return true;
                        } catch (Exception e)
                        {
                            RuntimeController.getInstance().errorLog(TAG, "Failed starting alarming facade", e);
                            callbackContext.error(e.getMessage());
                            return false;
                        }
                    }
                };
        executeTask(task);
    }

    /**
     * Stop Alarming Facade.
     * @param data 0-array - not used
     * @param callbackContext plugin callback context
     */
    private void handleStopAlarmingFacade( final JSONArray data, final CallbackContext callbackContext )
    {
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleStopAlarmingFacade")
                {
                    @Override
                    public Boolean doInBackground(Object... params)
                    {
                        super.doInBackground(params);
                        try
                        {
                            if( alarmingService != null )
                            {
                                alarmingService.stopAlarmFacade();
                            }
                            // The handler is dropped even when no service was bound, so the next
                            // UpdateConnections creates a fresh one.
                            stateCallbackHandler = null;
                            callbackContext.success();
                            return true;
                        } catch (Exception e)
                        {
                            RuntimeController.getInstance().errorLog(TAG, "Failed stopping alarming facade", e);
                            callbackContext.error(e.getMessage());
                            return false;
                        }
                    }
                };
        executeTask(task);
    }

    /**
     * Alarm
     * @param data 0-array - not used
     * @param callbackContext plugin callback context
	 */
    private void handleAlarm( final JSONArray data, final CallbackContext callbackContext )
	{
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleAlarm")
        {
            @Override
            public Boolean doInBackground(Object... params)
            {
                super.doInBackground(params);
                try
                {
                    // With no facade, getAlarmFacade throws IllegalStateException, and its message
                    // "no alarming facade found" goes to the error callback below.
                    getAlarmFacade().alarm();
                    callbackContext.success();
                    return true;
                }
                catch (Exception e)
                {
                    RuntimeController.getInstance().errorLog(TAG, "Unhandled exception occurred during handleAlarm.", e);
                    callbackContext.error(e.getMessage());
                    return false;
                }
            }
        };
        executeTask(task);
	}

    /**
	 * Reset alarm
     * @param data 0-array - not used
     * @param callbackContext plugin callback context
	 */
    private void handleReset( final JSONArray data, final CallbackContext callbackContext )
	{
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleReset")
        {
            @Override
            public Boolean doInBackground(Object... params)
            {
                super.doInBackground(params);
                try
                {
                    getAlarmFacade().reset();
                    callbackContext.success();
                    return true;
                }
                catch (Exception e)
                {
                    RuntimeController.getInstance().errorLog(TAG, "Unhandled exception occurred during handleReset.", e);
                    callbackContext.error(e.getMessage());
                    return false;
                }
            }
        };
        executeTask(task);
	}

    /**
     * Request state
     * @param data 0-array - not used
     * @param callbackContext plugin callback context */
    private void handleRequestState( final JSONArray data, final CallbackContext callbackContext )
	{
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleRequestState")
        {
            @Override
            public Boolean doInBackground(Object... params)
            {
                super.doInBackground(params);
                try
                {
                    // The state answer goes to stateCallbackHandler and so to the context stored
                    // by setCallback; this callbackContext only receives success. The handler can
                    // still be null here if no facade existed when UpdateConnections last ran.
                    getAlarmFacade().requestState(stateCallbackHandler);
                    callbackContext.success();
                    return true;
                }
                catch (Exception e)
                {
                    RuntimeController.getInstance().errorLog(TAG, "Unhandled exception occurred during handleRequestState.", e);
                    callbackContext.error(e.getMessage());
                    return false;
                }
            }
        };
        executeTask(task);
	}

    /**
     * Set callback
     * @param data 0-array - not used
     * @param callbackContext plugin callback context
     */
	private void handleSetCallback( final JSONArray data, final CallbackContext callbackContext )
	{
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleSetCallback")
        {
            @Override
            public Boolean doInBackground(Object... params)
            {
                super.doInBackground(params);
                try
                {
                    // The context is stored before asking for the state, so the handler finds
                    // callback set when the answer arrives. On success nothing is sent to this
                    // context, and it remains the target for later state events.
                    callback = callbackContext;
                    if( alarmingService != null && alarmingService.getAlarmingFacade() != null )
                    {
                        alarmingService.getAlarmingFacade().requestState(stateCallbackHandler);
                    }
                    else
                    {
                        RuntimeController.getInstance().debugLog(TAG, "setCallback: can't request state because there is no alarming Facade");
                    }
                    return true;
                }
                catch( Exception e )
                {
                    RuntimeController.getInstance().errorLog(TAG, "Unhandled exception occurred during handleSetCallback.", e);
                    // Errors here go through sendPluginResult rather than callbackContext.error,
                    // unlike the other handlers.
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage(), true );
                    return false;
                }
            }
        };
        executeTask(task);
	}

    /**
     * Set alarming configuration
     * @param data 1-array with object { "communicationUrl" : "<configuration url>" }
     * @param callbackContext plugin callback context
     */
	private void handleSetConfiguration( final JSONArray data, final CallbackContext callbackContext )
	{
        MonitoredAsyncTask task = new MonitoredAsyncTask("CQAlarmingPlugin.handleSetConfiguration")
        {
            @Override
            public Boolean doInBackground(Object... params)
            {
                super.doInBackground(params);
                try
                {
                    // Expects data shaped like [{"communicationUrl": "..."}]; an empty array, a
                    // non-object first entry or a missing key throws JSONException and is reported
                    // below.
                    String alarmConfigurationUrl = data.getJSONObject(0).getString("communicationUrl");
                    AlarmConfiguration alarmConfiguration = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
                    alarmConfiguration.setCommunicationUrl(alarmingService, alarmConfigurationUrl);
                    // The URL is read back from the configuration rather than taken from the raw
                    // input. If no facade exists, the configuration has already been updated but
                    // an error is still reported.
                    getAlarmFacade().initialize(alarmConfiguration.getCommunicationUrl());
                    callbackContext.success();
                    return true;
                }
                catch (Exception e)
                {
                    RuntimeController.getInstance().errorLog(TAG, "Unhandled exception occurred during handleSetConfiguration.", e);
                    callbackContext.error(e.getMessage());
                    return false;
                }
            }
        };
        executeTask(task);
	}

    /**
     * Supported plugin actions
     */
	private enum Actions
	{
        /**
         * The constant names must match the JavaScript action strings exactly, because execute
         * resolves them with valueOf.
         */
        startAlarmingFacade,
        stopAlarmingFacade,
			alarm,
			reset,
			requestState,
            setCallback,
            setConfiguration
	}

    /**
	 * Callback handler that handles alarming state change events and delivers those to the callbackContext.
     */
	private final class StateCallbackHandler implements AlarmStateListener
	{
        /**
         * Deliver state change notification to the Cordova browser via plugin result of the callback context.
         * @param state alarming state object in JSON format
         */
		private void signalStateChange(AlarmStateObject state)
		{
            RuntimeController.getInstance().debugLog(TAG, String.format("Signal state change: %s", state.toString()));
            // Callers check callback for null before building the state object, so the target
            // exists when this runs.
            sendPluginResult(callback, PluginResult.Status.OK, state, true);
		}

        /**
        * Alarm pending.
        * @param requestTimestamp Time of the alarm request
        * @param activationTimestamp Time of the entered state
        */
		@Override
		public void alarmPending(Date requestTimestamp, Date activationTimestamp)
		{
            // Events that arrive before setCallback has run are dropped.
            if( callback == null ) return;
			try
			{
				signalStateChange(new AlarmStateObject("AlarmPending", requestTimestamp, activationTimestamp));
			} catch (JSONException e)
			{
                // A JSON failure is only logged, so this state change never reaches the web app.
                Log.e(TAG, "JSON exception");
			}
		}

        /**
        * Indicates that there is no alarm.
        * @param reason Reason why there is no alarm
        */
		@Override
		public void noAlarm(NoAlarmReason reason)
		{
            if( callback == null ) return;
			try
			{
				// The result is "state": "NoAlarm" plus the reason enum under "reason".
				signalStateChange(new AlarmStateObject("NoAlarm", reason));
			} catch (JSONException e)
			{
                Log.e(TAG, "JSON exception");
			}
		}

        /**
 		 * Alarm is being delivered to target.
         */
		@Override
		public void alarmDelivering()
		{
            if( callback == null ) return;
			try
			{
				signalStateChange(new AlarmStateObject("AlarmDelivering"));
			} catch (JSONException e)
			{
                Log.e(TAG, "JSON exception");
			}
		}

        /**
         * Alarm state.
         */
        @Override
		public void alarm()
		{
            if( callback == null ) return;
			try
			{
				signalStateChange(new AlarmStateObject("Alarm"));
			} catch (JSONException e)
			{
                Log.e(TAG, "JSON exception");
			}
		}

        /**
         * Alarming is not configured.
         */
        @Override
        public void noConfiguration()
        {
            if( callback == null ) return;
            try
            {
                // This state name uses a different spelling style from the others, and the web app
                // must match it exactly.
                signalStateChange(new AlarmStateObject("NO_CONFIGURATION"));
            } catch (JSONException e)
            {
                Log.e(TAG, "JSON exception");
            }
        }
	}

    /**
	 * Object that represents the state of the alarming facade.
     */
	private final class AlarmStateObject extends JSONObject
	{
		AlarmStateObject(String name) throws JSONException
		{
			// Each state object carries at least the "state" key; the other constructors add
			// fields to it.
			put("state", name);
		}
		
		AlarmStateObject(String name, AlarmStateListener.NoAlarmReason reason) throws JSONException
		{
			put("state", name);
			put("reason", reason);
		}
		
		AlarmStateObject(String name, Date requestTimestamp, Date activationTimestamp) throws JSONException
		{
			// Chaining to the one-argument constructor puts "state" in before the two timestamps
			// are added.
			this(name);
			// The pattern yields date, time with milliseconds and a numeric zone offset such as
			// +0100, in the device's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
			put("requestTimestamp", dateFormat.format(requestTimestamp));
			put("activationTimestamp", dateFormat.format(activationTimestamp));
		}
	}
}
