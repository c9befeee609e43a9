/*
 * Keeps one CommunicationManager per CordovaWebView, created the first time that web view is asked
 * for, and lets native code call a JavaScript function in that web view with a JSON argument. It
 * also gives access to the messaging sender id held in the common configuration, and stores a
 * callback name for each manager.
 */
package et.cqnl.cqmobile.util;

import android.util.Log;

import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.CommonConfiguration;

import java.util.HashMap;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class CommunicationManager {
    private static final String TAG =  "CommunicationManager";

    private static volatile HashMap<CordovaWebView,CommunicationManager> catalogue = new HashMap<CordovaWebView,CommunicationManager>();
    private CordovaWebView webView;
    private String callback;

    /**
     * The same web view always gets the same instance. A null key is allowed by HashMap and gives
     * a manager with no web view, whose sendJavascript sends nothing.
     */
    public static CommunicationManager getManager(CordovaWebView webView) {
        if (catalogue.containsKey(webView)) {
            return catalogue.get(webView);
        }
        CommunicationManager manager = new CommunicationManager(webView);
        catalogue.put(webView, manager);
        return manager;
    }

    private CommunicationManager(CordovaWebView webView) {
        this.webView = webView;
    }

    public void sendJavascript(String function, JSONObject arg) {
        // Example: function "onEvent" with {"a":1} gives "javascript:onEvent({"a":1})". arg must
        // not be null, because toString() is called on it before the web view check.
        String js = String.format("javascript:" + "%s(%s)", function, arg.toString());
        Log.v(TAG, "sendJavascript: " + js);
        if (webView != null) {
            webView.sendJavascript(js);
        }
}

    public String getSenderId() {

        // Read from the configuration on each call and not kept per manager, so every manager
        // returns the same id.
        return ((CommonConfiguration)CommonConfiguration.get(ConfigurationComponent.COMMON)).getGoogleCloudMessagingSenderId();
    }

    public void setSenderId(String senderId) {
        ((CommonConfiguration)CommonConfiguration.get(ConfigurationComponent.COMMON)).setGoogleCloudMessagingSenderId(RuntimeController.getInstance().getApplicationContext(), senderId);
    }
    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
}
