/*
 * Keeps the web layer supplied with translations: a bundled offline set read from app assets, and
 * an online set downloaded per application and language and cached as a file. The web side
 * registers a long-lived callback with setTranslationChangedCallback and calls setCurrentLanguage
 * with a language code and an ISO 8601 date. The plugin then decides whether to download and
 * pushes a combined offline and online payload through signalTranslationChanged. The current
 * language code and last-modified date live in the shared TranslationConfiguration. The last
 * online set sent is kept in a field so that a later failed file read does not drop it.
 */
package et.cqnl.mobile.CQTranslationPlugin;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.CQCordovaPlugin;
import et.cqnl.cqmobile.connectivity.CQNetLiveCommunication;
import et.cqnl.cqmobile.connectivity.CQNetLiveCommunicationResponseListener;
import et.cqnl.cqmobile.util.FileCacheTools;
import et.cqnl.cqmobile.util.MonitoredAsyncTask;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.TranslationConfiguration;
import et.cqnl.mobile.translation.TranslationController;
import et.cqnl.util.AssetTools;
import et.cqnl.util.DateTools;
import et.cqnl.util.ICallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQTranslationPlugin extends CQCordovaPlugin {

    /**
     * Constant names must match the action strings exactly, because execute maps them with the
     * case-sensitive Actions.valueOf.
     */
    private enum Actions {
        setCurrentLanguage,
        setTranslationChangedCallback
    }

    private static final String TAG = "CQTranslationPlugin";

    /**
     * Stays null until the web side registers a callback; signalTranslationChanged passes whatever
     * it holds to sendPluginResult.
     */
    private CallbackContext translationChangedCallback = null;
    private TranslationConfiguration translationConfiguration;
    /**
     * The online set from the previous signal, reused when the cache file cannot be read; it is
     * cleared on a language change so that strings of the old language are never sent for the new
     * one.
     */
    private JSONObject lastOnlineTranslations = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // load must run before loadOfflineTranslations below, since the asset path is built from
        // the stored current language code.
        translationConfiguration = (TranslationConfiguration) Configuration.get(ConfigurationComponent.TRANSLATION);
        translationConfiguration.load(RuntimeController.getInstance().getApplicationContext());

        // Fills TranslationController with the offline strings before any action arrives; the
        // returned JSON is not needed here.
        loadOfflineTranslations();
    }

    /**
     * Unknown action names become an UnsupportedOperationException, which the outer catch reports
     * through callbackContext.error like every other failure, so the method returns true on every
     * path.
     */
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        RuntimeController.getInstance().debugLog(TAG, "execute: " + action);

        try {
            Actions callAction;
            try {
                callAction = Actions.valueOf(action);
            } catch (IllegalArgumentException e) {
                throw new UnsupportedOperationException("'" + action + "' is not a valid action");
            }

            switch (callAction) {
                case setTranslationChangedCallback:
                    handleSetTranslationChangedCallback(callbackContext);
                    break;
                case setCurrentLanguage:
                    handleSetCurrentLanguage(data, callbackContext);
                    break;
                // Not reachable with the two current constants; it guards against a constant added
                // without a matching case.
                default:
                    throw new UnsupportedOperationException(callAction.toString() + " is not implemented");
            }
        } catch (Exception e) {
            RuntimeController.getInstance().errorLog(TAG, "An error occurred while trying to handle an action", e);
            callbackContext.error(e.getMessage());
        }

        return true;
    }

    /**
     * Stores the context and signals at once, so the web side receives the current translations as
     * soon as it registers; on failure an ERROR result goes to the same context.
     */
    public void handleSetTranslationChangedCallback(final CallbackContext callbackContext) {
        executeTask(new MonitoredAsyncTask("CQTranslationPlugin.setTranslationChangedCallback") {

            @Override
            public Boolean doInBackground(Object... params) {
                super.doInBackground(params);

                try {
                    translationChangedCallback = callbackContext;
                    signalTranslationChanged();
                } catch (Exception e) {
                    RuntimeController.getInstance().errorLog(TAG, "An error occurred while trying to handle the SetTranslationChangedCallback action", e);

                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage(), true);

                    return false;
                }

                return true;
            }
        });
    }

    public void handleSetCurrentLanguage(final JSONArray data, final CallbackContext callbackContext) {
        executeTask(new MonitoredAsyncTask("CQTranslationPlugin.setCurrentLanguage") {

            @Override
            public Boolean doInBackground(Object... params) {
                super.doInBackground(params);

                try {
                    // Update the stored language code if it has changed
                    boolean updateTranslations = false;
                    // Index 0 holds the language code and index 1 the date. A JSON null can arrive
                    // as the text "null", so both forms are treated as absent. A missing index
                    // throws JSONException and is reported as an error.
                    String languageCode = data.getString(0);
                    String dateString = data.getString(1);
                    Date newLastModifiedDate = null;
                    if (dateString != null && !dateString.equals("null")) {
                        newLastModifiedDate = DateTools.parseISO8601Date(dateString);
                    }

                    if (languageCode != null && !languageCode.equals("null")) {
                        // Compared before the store below overwrites it, so updateTranslations and
                        // every later load use the new code.
                        if (!translationConfiguration.getCurrentLanguageCode().equals(languageCode)) {
                            updateTranslations = true;
                            // The online set last sent belongs to the previous language.
                            lastOnlineTranslations = null;
                            RuntimeController.getInstance().debugLog(TAG, "Updating translations because language code changed");
                        }

                        translationConfiguration.setCurrentLanguageCode(languageCode);
                    }

                    // The three reasons to download are checked in order, and each is checked only
                    // when no earlier one matched: the language changed, there is no usable cached
                    // online file, or the given date is newer than the stored one.
                    if (!updateTranslations && !areOnlineTranslationsPresent()) {
                        updateTranslations = true;
                        RuntimeController.getInstance().debugLog(TAG, "Updating translations because online translations are not present");
                    }

                    // after() is strict. If the stored date is T1 and T2 is later, a date of T2
                    // starts a download, and a date equal to T1 does not. A null stored date
                    // always starts a download when a date is given.
                    if (!updateTranslations && newLastModifiedDate != null && (translationConfiguration.getLastModified() == null || newLastModifiedDate.after(translationConfiguration.getLastModified()))) {
                        updateTranslations = true;
                        RuntimeController.getInstance().debugLog(TAG, "Updating translations because of lastModified change");
                    }

                    // Download online translations if needed
                    if (updateTranslations) {
                        // On success the web side gets a second payload holding the fresh online
                        // set before the call is answered; on failure the call gets the error and
                        // the earlier payload stands.
                        updateTranslations(new ICallback<Void, Void>() {
                            public void success(Void obj) {
                                CQTranslationPlugin.this.signalTranslationChanged();
                                callbackContext.success();
                            }

                            public void failed(Void obj) {
                                callbackContext.error("Update failed");
                            }
                        });
                    }

                    // The current offline and cached online translations are sent right away,
                    // without waiting for a download. When a download later succeeds, the success
                    // callback above sends a second, updated result and then answers the call, so
                    // that a failed download can still be reported to it.
                    signalTranslationChanged();

                    // When a download was started, the answer is left to the callback above, so
                    // the call is answered once, by success or by error.
                    if (!updateTranslations) {
                        callbackContext.success();
                    }

                    return true;
                } catch (Exception e) {
                    RuntimeController.getInstance().errorLog(TAG, "An error occurred while trying to handle the SetCurrentLanguage action", e);

                    callbackContext.error(e.getMessage());

                    return false;
                }
            }
        });
    }

    /**
     * The application name comes from preferences and defaults to an empty string. With "Demo" and
     * "nl", the request is "Languages/Demo/App.Online.nl.json.ashx?x=" plus a random integer, so
     * each request URL differs and an intermediate cache cannot return an older copy. A null
     * response counts as failure.
     */
    private void downloadTranslations(final String languageCode, final ICallback<Void, Void> callback) {
        RuntimeController.getInstance().debugLog(TAG, String.format("Downloading translations. Language Code: %s", languageCode));

        final Context context = RuntimeController.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);
        final String applicationName = preferences.getString("applicationName", "");

        Random random = new Random();
        String cacheBuster = Integer.toString(random.nextInt());

        String resource = String.format("Languages/%s/App.Online.%s.json.ashx", applicationName, languageCode);
        final String fileName = String.format("%s?x=%s", resource, cacheBuster);

        CQNetLiveCommunication.getInstance().downloadFile(fileName, 3, 500, new CQNetLiveCommunicationResponseListener() {
            public void handleResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // The cache name has no random part, so each download overwrites the
                        // previous file for the same application and language, here
                        // "Demo.App.Online.nl.json".
                        FileCacheTools.save(getOnlineCacheFileName(applicationName, languageCode), response.toString());
                        callback.success(null);
                    } catch (Exception e) {
                        RuntimeController.getInstance().errorLog(TAG, "An error occurred while saving translation data to the cache", e);
                        callback.failed(null);
                    }
                } else {
                    RuntimeController.getInstance().errorLog(TAG, String.format("Translations (%s) could not be downloaded", fileName));
                    callback.failed(null);
                }
            }
        });
    }

    private String getOnlineCacheFileName(String applicationName, String languageCode) {
        return String.format("%s.App.Online.%s.json", applicationName, languageCode);
    }

    /**
     * The language code is read when the download starts. After the file is saved it is read back
     * and parsed: a non-empty map counts as success and supplies the new stored date, while an
     * empty or unreadable file counts as failure. The callback may be null.
     */
    private void updateTranslations(final ICallback<Void, Void> callback) {
        downloadTranslations(translationConfiguration.getCurrentLanguageCode(), new ICallback<Void, Void>() {
            public void success(Void obj) {
                JSONObject translations = loadOnlineTranslations();

                Map<String, String> translationDictionary = parseTranslationJSONObject(translations);

                if (translationDictionary.size() > 0) {
                    // Update the last modified date
                    String dateString = translationDictionary.get("__LastModifiedDateTime");
                    Date lastModified = DateTools.parseISO8601Date(dateString);
                    translationConfiguration.setLastModified(lastModified);

                    if (callback != null) {
                        callback.success(null);
                    }
                } else if (callback != null) {
                    callback.failed(null);
                }
            }

            public void failed(Void obj) {
                if (callback != null) {
                    callback.failed(null);
                }
            }
        });
    }

    /**
     * Returns true only when the cache file for the current application and language exists and
     * parses to at least one key; an empty or corrupt file counts as absent and so triggers a
     * download.
     */
    private boolean areOnlineTranslationsPresent() {
        Context context = RuntimeController.getInstance().getApplicationContext();

        SharedPreferences preferences = context.getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);
        String applicationName = preferences.getString("applicationName", "");

        String fileName = getOnlineCacheFileName(applicationName, translationConfiguration.getCurrentLanguageCode());

        if (FileCacheTools.exists(fileName)) {
            JSONObject translations = loadOnlineTranslations();

            return parseTranslationJSONObject(translations).size() > 0;
        } else {
            return false;
        }
    }

    /**
     * Returns null, after logging, when the file cannot be read or is not valid JSON; callers
     * treat null as having no online set.
     */
    private JSONObject loadOnlineTranslations() {
        Context context = RuntimeController.getInstance().getApplicationContext();

        SharedPreferences preferences = context.getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);
        String applicationName = preferences.getString("applicationName", "");
        String fileName = getOnlineCacheFileName(applicationName, translationConfiguration.getCurrentLanguageCode());
        String fileContents = null;
        try {
            fileContents = FileCacheTools.load(fileName);
        } catch (Exception e) {
            RuntimeController.getInstance().errorLog(TAG, String.format("Could not load online translations file: %s", fileName), e);
        }

        if (fileContents != null) {
            try {
                return new JSONObject(fileContents);
            } catch (JSONException e) {
                RuntimeController.getInstance().errorLog(TAG, "Could not parse online translation JSON", e);
                return null;
            }
        } else {
            RuntimeController.getInstance().debugLog(TAG, "Could not load online translations");
            return null;
        }
    }

    /**
     * If reading the asset for the current language throws, the asset for DEFAULT_LANGUAGE_CODE is
     * tried instead. A successful parse also pushes the flat map into TranslationController, so
     * every signal refreshes it. Returns null when neither file can be read or the JSON is
     * invalid.
     */
    private JSONObject loadOfflineTranslations() {
        String fileName = String.format("www/Languages/App.Offline.%s.json", translationConfiguration.getCurrentLanguageCode());
        String fileContents = null;

        try {
            fileContents = AssetTools.readAssetTextFile(fileName);
        } catch (Exception e) {
            RuntimeController.getInstance().errorLog(TAG, String.format("Could not load offline translations file: %s. Loading default file", fileName), e);

            fileName = String.format("www/Languages/App.Offline.%s.json", TranslationConfiguration.DEFAULT_LANGUAGE_CODE);

            try {
                fileContents = AssetTools.readAssetTextFile(fileName);
            } catch (Exception e1) {
                RuntimeController.getInstance().errorLog(TAG, String.format("Could not load offline translations default file: %s.", fileName), e1);
            }
        }

        if (fileContents != null) {
            try {
                JSONObject jsonObject = new JSONObject(fileContents);

                Map<String, String> translationDictionary = parseTranslationJSONObject(jsonObject);
                TranslationController.getInstance().updateTranslations(translationDictionary);

                return jsonObject;
            } catch (JSONException e) {
                RuntimeController.getInstance().errorLog(TAG, "Could not parse offline translation JSON", e);
                return null;
            }
        } else {
            RuntimeController.getInstance().errorLog(TAG, "Could not load offline translations");
            return null;
        }
    }

    /**
     * Only top-level keys are copied, and a key whose value getString cannot return is logged and
     * skipped. A null object gives an empty map, which callers treat as having no translations.
     */
    private Map<String, String> parseTranslationJSONObject(JSONObject jsonObject) {
        Map<String, String> translationDictionary = new HashMap<String, String>();
        if (jsonObject != null) {
            for (Iterator<String> keyIterator = jsonObject.keys(); keyIterator.hasNext(); ) {
                String key = keyIterator.next();

                try {
                    String value = jsonObject.getString(key);
                    translationDictionary.put(key, value);
                } catch (JSONException e) {
                    RuntimeController.getInstance().errorLog(TAG, String.format("An error occurred parsing translation key: %s", key), e);
                }
            }
        }

        return translationDictionary;
    }

    /**
     * The payload is {currentLanguageCode, translations: {App: {Offline, Online}},
     * lastModifiedDateTime}, and Offline or Online is left out when that set is null. Only
     * JSONException is caught here; other exceptions reach the calling task's handler.
     */
    private void signalTranslationChanged() {
        RuntimeController.getInstance().debugLog(TAG, "signalTranslationChanged");

        try {
            JSONObject offlineTranslations = loadOfflineTranslations();
            JSONObject onlineTranslations = loadOnlineTranslations();
            // A failed read falls back to the set sent last time, which is null after a language
            // change.
            if (onlineTranslations == null) {
                onlineTranslations = lastOnlineTranslations;
            }

            JSONObject translations = new JSONObject();

            JSONObject application = new JSONObject();
            translations.put("App", application);
            if (offlineTranslations != null) {
                application.put("Offline", offlineTranslations);
            }
            if (onlineTranslations != null) {
                application.put("Online", onlineTranslations);
            }

            JSONObject item = new JSONObject();
            item.put("currentLanguageCode", translationConfiguration.getCurrentLanguageCode());
            item.put("translations", translations);
            item.put("lastModifiedDateTime", DateTools.toISO8601String(translationConfiguration.getLastModified()));

            // Remembered after the payload is built, so the next signal can reuse it if its own
            // file read fails.
            lastOnlineTranslations = onlineTranslations;

            sendPluginResult(this.translationChangedCallback, PluginResult.Status.OK, item, true);

        } catch (JSONException e) {
            RuntimeController.getInstance().errorLog(TAG, "Cannot write translation changed result", e);
        }
    }
}
