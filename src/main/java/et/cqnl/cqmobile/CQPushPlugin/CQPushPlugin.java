/*
 * Bridges a Cordova "register" call from the web layer into native push registration. execute
 * reads the options object and stores the notificationActivated flag in the "CQPreferences" shared
 * preferences. It then sets the callback name and sender id on the shared CommunicationManager and
 * hands it to NotificationCommunicationController, whose success or failure runnables complete the
 * Cordova callback. The lifecycle overrides keep a static foreground flag and a static web view
 * reference, which other code reads through isInForeground and isActive without needing a plugin
 * instance.
 */
package et.cqnl.cqmobile.CQPushPlugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import et.cqnl.cqmobile.push.NotificationCommunicationController;
import et.cqnl.cqmobile.util.CommunicationManager;
import et.cqnl.cqmobile.util.RuntimeController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class CQPushPlugin extends CordovaPlugin
{
    // The Cordova action names
    private final String REGISTER = "register";

    private String registeredCallback;
    private String senderId;

    private CommunicationManager communication;
    /**
     * Static so code outside the plugin can reach the web view. It is set on each register and
     * cleared in onDestroy, so isActive is true only between a registration and the plugin's
     * destruction.
     */
    public static CordovaWebView cordovaWebView = null;
    public static final String TAG = "CQPushPlugin";
    public static final String NOTIFICATION_ACTIVATED = "notificationActivated";
    /**
     * Shared by every instance: true after initialize or onResume, false after onPause or
     * onDestroy.
     */
    private static boolean inForeground = false;

    public CQPushPlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    {
        boolean result = false;

        // Any other action leaves result false, which Cordova reports back to the caller as an
        // invalid action.
        if (action.equals(REGISTER))
        {
            try {
                Log.v(TAG, "Got registration request");
                // A missing first element, or a missing or non-string option below, throws into
                // the catch, which sends the exception message to the error callback.
                JSONObject options = data.getJSONObject(0);

                cordovaWebView = this.webView;

                SharedPreferences preferences = cordova.getActivity().getSharedPreferences("CQPreferences", 0);

                SharedPreferences.Editor editor = preferences.edit();
                // String.valueOf stores the option whatever its JSON type, so a boolean true is
                // saved as the string "true".
                editor.putString(NOTIFICATION_ACTIVATED, String.valueOf(options.get(NOTIFICATION_ACTIVATED)));
                editor.apply();

                registeredCallback = (String) options.get("registered");
                senderId = (String) options.get("senderId");

                communication = CommunicationManager.getManager(cordovaWebView);
                communication.setCallback(registeredCallback);
                communication.setSenderId(senderId);

                // The Cordova callback is completed later by one of these runnables, not by
                // execute itself; returning true only means the request was accepted.
                NotificationCommunicationController.getInstance().register(
                    communication,
                    new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.success();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.error("Device niet geregistreerd");
                        }
                    }
                );
                result = true;
            }
            catch (Exception e)
            {
                callbackContext.error(e.getMessage());
                RuntimeController.getInstance().errorLog(TAG, "An exception occurred while registering for push", e);
            }
        }
        return result;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        CQPushPlugin.inForeground = true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        CQPushPlugin.inForeground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        CQPushPlugin.inForeground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CQPushPlugin.inForeground = false;
        cordovaWebView = null;
    }

    public static boolean isInForeground() {
        return CQPushPlugin.inForeground;
    }

    public static boolean isActive() {
        return cordovaWebView != null;
    }

    private Context getApplicationContext() {
        return this.cordova.getActivity().getApplicationContext();
    }
}
