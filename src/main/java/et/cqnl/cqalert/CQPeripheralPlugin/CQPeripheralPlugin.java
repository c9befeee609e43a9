/*
 * Connects the web layer to a Bluetooth peripheral engine held by the AlarmingService of a bound
 * CQService. initialize binds to the service; once it connects, UpdateConnections installs a
 * single CallbackHandler on the engine and asks it for its state, and execute retries that step
 * before every action. Actions are mapped onto the Actions enum; most run as a MonitoredAsyncTask
 * and reach the engine through getPeripheralEngine, which throws while no service or engine is
 * present. State changes come back through CallbackHandler, which turns each PeripheralInfo into
 * JSON and pushes it over the context stored by setCallback.
 */
package et.cqnl.cqalert.CQPeripheralPlugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import et.cqnl.cqmobile.CQCordovaPlugin;
import et.cqnl.cqmobile.util.MonitoredAsyncTask;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.AlarmingService;
import et.cqnl.mobile.bluetooth.PeripheralCallback;
import et.cqnl.mobile.bluetooth.PeripheralEngine;
import et.cqnl.mobile.bluetooth.PeripheralInfo;
import et.cqnl.mobile.bluetooth.PeripheralTools;
import et.cqnl.mobile.service.CQService;

import java.text.SimpleDateFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQPeripheralPlugin extends CQCordovaPlugin {
   private static String TAG = "PeripheralPlugin";

   private enum Actions {
      requestState,
      setLedEffect,
      pair,
      stopPair,
      unpair,
      disconnect,
      setCallback,
      enableBluetooth,
      hasCq1Support,
      start,
      stop,
      requestRSSI
   }

   /**
    * Non-null once a handler has been given to the engine; UpdateConnections checks it so the
    * engine is handed a handler only once.
    */
   private CallbackHandler callbackHandler = null;
   /**
    * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
    * service connects, and every engine access checks it.
    */
   private AlarmingService alarmingService = null;
   /**
    * Context from the latest setCallback; while it is null, CallbackHandler drops state changes.
    */
   private CallbackContext callback = null;
   /**
    * Application context taken in initialize; bindService, unbindService and the Bluetooth API
    * detection all rely on it, so none of them can run earlier.
    */
   private Context context = null;


   private ServiceConnection mConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         RuntimeController.getInstance().debugLog(TAG, "onServiceConnected");
         // The cast assumes the service hands out a CQService.LocalBinder; any other binder type
         // throws ClassCastException here.
         CQService.LocalBinder myBinder = (CQService.LocalBinder) service;
         CQService myService = myBinder.getService();

         // Yields null when the service has no AlarmingService; the following log records which
         // case occurred.
         alarmingService = (AlarmingService) myService.getSubService(AlarmingService.class);

         RuntimeController.getInstance().debugLog(TAG,
               String.format("alarmingService: %s", (alarmingService != null)));

         // Tries to install the handler now; if the engine is still null, the call made at the
         // start of each execute tries again.
         UpdateConnections();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         RuntimeController.getInstance().debugLog(TAG, "onServiceDisconnected");
         // Only the service reference is cleared; callbackHandler keeps its value, and
         // UpdateConnections skips registration while it is non-null.
         alarmingService = null;
      }
   };


   private final class CallbackHandler implements PeripheralCallback {
      @Override
      public void signalStateChange(PeripheralInfo peripheralInfo) {
         JSONObject data = new JSONObject();
         
         // short-circuit if no callback has been set
         if (null == callback) {
            return;
         }

         try {
            // The trailing Z appends the zone offset, such as +0100, after the milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

            // VersionType and API are filled in even when peripheralInfo is null, which is how the
            // request-state and set-callback paths report when no engine is available.
            data.put("VersionType", PeripheralTools.detectionBluetoothAPI(context).toString());
            data.put("API", String.valueOf(Build.VERSION.SDK_INT));
            if(null != peripheralInfo) {
               if(null != peripheralInfo.bluetoothPairingTimeoutTimestamp){
                  // Added only when a pairing timeout is set, so receivers must treat this key as
                  // optional.
                  data.put("BluetoothPairingTimeoutTimestamp", sdf.format(peripheralInfo.bluetoothPairingTimeoutTimestamp));
               }
               data.put("State",peripheralInfo.stateKey);
               //get RemotePN
               data.put("PnsnNumber",peripheralInfo.PnsnNumber);
               //get RemoteDeviceAddress
               data.put("BluetoothAddress", peripheralInfo.BluetoothAddress);

               //get ManufacturerString
               data.put("Manufacturer", peripheralInfo.Manufacturer);

               //get ModelNumber
               data.put("ModelNumber", peripheralInfo.ModelNumber);

               //get FirmWareValue
               data.put("Firmware", peripheralInfo.Firmware);

               //get SoftwareRev
               data.put("SoftwareRev", peripheralInfo.SoftwareRev);

               data.put("BatteryValue", peripheralInfo.BatteryValue);
               data.put("Rssi", peripheralInfo.Rssi);
            }
         } catch (JSONException e) {
            // Keys put before the failure stay in the object and are still sent below.
            Log.e(TAG, "JSON exception");
         }

         RuntimeController.getInstance().debugLog(TAG,
               String.format("Signal state change: %s", data.toString()));

         // Every peripheral change goes through this single stored context.
         sendPluginResult(callback, PluginResult.Status.OK, data, true);
      }
   };


   @Override
   public void initialize(CordovaInterface cordova, CordovaWebView webView){
      super.initialize(cordova, webView);

      // The same application context is used for both binding and unbinding, since Android
      // requires unbindService on the context that made the binding.
      context = webView.getContext().getApplicationContext();
      bindService();
   }

   private void bindService() {
      Intent serviceIntent = new Intent(context, CQService.class);
      // Flags 0 omit BIND_AUTO_CREATE, so this call does not start the service; the connection
      // only comes up while the service is running.
      context.bindService(serviceIntent, mConnection, 0);
   }

   private void unbindService() {
      context.unbindService(mConnection);
   }

   /**
    * The binding is made on the application context, so it is released here when the web view
    * is reloaded or destroyed.
    */
   @Override
   public void onDestroy() {
      unbindService();
      super.onDestroy();
   }

   private void UpdateConnections() {
      // All three conditions must hold: no handler yet, service connected, engine present. The
      // requestState after registration makes the engine report its current state through the new
      // handler.
      if (callbackHandler == null &&
            alarmingService != null &&
            alarmingService.getPeripheralEngine() != null) {

         callbackHandler = new CallbackHandler();
         RuntimeController.getInstance().debugLog(TAG, "Setting callback handler");

         alarmingService.getPeripheralEngine().setPluginCallBack(callbackHandler);
         alarmingService.getPeripheralEngine().requestState();
      }
   }

   @Override
   public boolean execute(String act, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
      RuntimeController.getInstance().debugLog(TAG,"execute: " + act);
      Actions actValue = null;

      try {
         // Runs before the action name is parsed, so even a call with an invalid action gets a
         // chance to install the handler.
         UpdateConnections();

         try {
            actValue = Actions.valueOf(act);
         } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException("'" + act + "' is not a valid action");
         }

         switch (actValue) {
            case start:
               handleStart(data, callbackContext);
               break;
            case stop:
               handleStop(data, callbackContext);
               break;
            case requestState:
               handleRequestState(data, callbackContext);
               break;
            case setLedEffect:
               handleSetLedEffect(data, callbackContext);
               break;
            case pair:
               handlePair(data, callbackContext);
               break;
            case stopPair:
               handleStopPair(data, callbackContext);
               break;
            case unpair:
               handleUnpair(data, callbackContext);
               break;
            case disconnect:
               handleDisconnect(data, callbackContext);
               break;
            case setCallback:
               handleSetCallback(data, callbackContext);
               break;
            case enableBluetooth:
               handleEnableBlueTooth(data, callbackContext);
               break;
            case hasCq1Support:
               handleHasCq1Support(data, callbackContext);
               break;
            case requestRSSI:
               handleRequestRSSI(data, callbackContext);
               break;
            default:
               break;
         }
      } catch (Exception e) {
         // A null act throws NullPointerException from valueOf, which skips the inner catch and is
         // reported here; execute still returns true.
         callbackContext.error(e.getMessage());
      }

      return true;
   }

   /**
    * Throws IllegalStateException with "no peripheral engine found"; each task catches it and
    * passes that message to error.
    */
   private PeripheralEngine getPeripheralEngine() {
      if (alarmingService == null || alarmingService.getPeripheralEngine() == null) {
         throw new IllegalStateException("no peripheral engine found");
      }

      return alarmingService.getPeripheralEngine();
   }

   private void handleStart(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("PeripheralPlugin.handleStart") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);

            try {
               // Unbinding and then binding again forces a fresh connection and a new
               // onServiceConnected; unbindService throws IllegalArgumentException when nothing is
               // bound, which is reported as an error.
               unbindService();
               bindService();
               callbackContext.success();
               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }

            return false;
         }
      });
   }

   private void handleStop(final JSONArray data, final CallbackContext callbackContext) {
      // Acknowledges at once without touching the service or engine.
      callbackContext.success();
   }

   private void handleRequestRSSI(final JSONArray data, final CallbackContext callbackContext) {
      // Also only acknowledges; no RSSI is requested here, and Rssi arrives only as part of state
      // changes.
      callbackContext.success();
   }

   private void handleRequestState(final JSONArray data, final CallbackContext callbackContext) {
		this.executeTask(new MonitoredAsyncTask("PeripheralPlugin.handleRequestState") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);

				try {
					// Without an engine the handler is fed null, which sends only VersionType and
					// API, and nothing is sent when no handler exists; with an engine,
					// requestState makes the engine answer through the handler.
					if(alarmingService == null || alarmingService.getPeripheralEngine() == null)
					{
						// state is unknown - force execute callback
						if(callbackHandler != null)
						{
                     callbackHandler.signalStateChange(null);
						}
					}
					else {
                  if(alarmingService != null && alarmingService.getPeripheralEngine() != null) {
							alarmingService.getPeripheralEngine().requestState();
						}
					}

					// Success only confirms the request; the state itself arrives over the context
					// stored by setCallback.
					callbackContext.success();
					return true;
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}

				return false;
			}
		});
   }

   private void handleSetLedEffect(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handleSetLedEffect") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);
            try {
               // Expects the first element to be an object with an integer effect, for example
               // [{"effect": 2}]; a missing object or key throws JSONException, which is reported
               // as an error.
               JSONObject arg = data.getJSONObject(0);
               int effect = arg.getInt("effect");

               PeripheralEngine pe = getPeripheralEngine();
               pe.setLedEffect(effect);

               callbackContext.success();

               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }
            return false;
         }
      });
   }

   private void handlePair(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handlePair") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);

            try {
               PeripheralEngine pe = getPeripheralEngine();
               // Success only means pair returned without throwing.
               pe.pair();

               callbackContext.success();

               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }

            return false;
         }
      });
   }

   private void handleStopPair(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handleStopPair") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);

            try {
               PeripheralEngine pe = getPeripheralEngine();
               // As with pair, success only means stoppair returned without throwing.
               pe.stoppair();

               callbackContext.success();

               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }

            return false;
         }
      });
   }

   private void handleUnpair(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handleUnpair") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);

            try {
               PeripheralEngine pe = getPeripheralEngine();
               pe.unpair();

               callbackContext.success();

               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }

            return false;
         }
      });
   }

   private void handleDisconnect(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handleDisconnect") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);

            try {
               PeripheralEngine pe = getPeripheralEngine();
               pe.disconnect();

               callbackContext.success();

               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }

            return false;
         }
      });
   }

   private void handleSetCallback(final JSONArray data, final CallbackContext callbackContext) {
		this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handleSetCallback") {
			@Override
			public Boolean doInBackground(Object... params) {
				super.doInBackground(params);

				try {
					// Stored before the state request so the handler's answer finds it; no success
					// is sent, and this context only receives state pushes or an error.
					callback = callbackContext;

					if(alarmingService == null || alarmingService.getPeripheralEngine() == null)
					{
						// state is unknown - force execute callback
						if(callbackHandler != null)
						{
                     callbackHandler.signalStateChange(null);
						}
					}
					else {
						if(alarmingService != null && alarmingService.getPeripheralEngine() != null) {
							alarmingService.getPeripheralEngine().requestState();
						}
					}

					return true;
				} catch (Exception e) {
					RuntimeController.getInstance().errorLog(TAG,
							"Unhandled exception occurred during handleSetCallback.", e);
					// Errors go through sendPluginResult on this context, the same path the state
					// pushes use.
					sendPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage(), true);
				}

				return false;
			}
		});
	}

   private void handleEnableBlueTooth(final JSONArray data, final CallbackContext callbackContext) {
      this.executeTask(new MonitoredAsyncTask("CQPeripheralPlugin.handleEnableBlueTooth") {
         @Override
         public Boolean doInBackground(Object... params) {
            super.doInBackground(params);

            try {
               PeripheralEngine pe = getPeripheralEngine();
               // When no engine is available, getPeripheralEngine throws first and the caller
               // receives an error instead.
               pe.enableBluetooth();

               callbackContext.success();

               return true;
            } catch (Exception e) {
               callbackContext.error(e.getMessage());
            }

            return false;
         }
      });
   }

   private void handleHasCq1Support(final JSONArray data, final CallbackContext callbackContext) {
      // Runs directly in execute without executeTask; the answer is the string "true" or "false",
      // not a JSON boolean.
      String result = "false";

      try {
         boolean hasSupport = PeripheralTools.hasCQ1Support();
         result = (hasSupport)? "true":"false";
         callbackContext.success(result);
      } catch (Exception e) {
         callbackContext.error(e.getMessage());
      }
   }
}
