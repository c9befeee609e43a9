package et.cqnl.mobile.configuration.cq;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

/**
 * Common settings: logged-in state, cloud messaging sender id, and logging flag. They are loaded
 * once and then re-read whenever shared preferences change.
 */
public final class CommonConfiguration extends Configuration
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_LOGGED_IN = "loggedIn";
    private static final String KEY_GOOGLE_CLOUD_MESSAGING_SENDER_ID = "googleCloudMessagingSenderId";
    private static final String KEY_LOGGING = "logging";

    /**
     * Set by the first load(). Until then preference change callbacks are ignored.
     */
    private boolean loaded = false;

    /**
     * Creates the instance of the class
     */
    public CommonConfiguration() {
        super(ConfigurationComponent.COMMON);
        // Logged-in defaults to true, and logging defaults to false.
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_LOGGED_IN, Boolean.class, true, false));
        AddConfigurationValue(new ConfigurationValue<String>(KEY_GOOGLE_CLOUD_MESSAGING_SENDER_ID, String.class, "", false));
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_LOGGING, Boolean.class, false, false));
    }

    /**
     * Gets the Google cloud messaging sender id to be able to use cloud messaging to send messages to the application.
     *
     * @return Google cloud messaging sender id
     */
    public String getGoogleCloudMessagingSenderId()
    {
        return getStringValue(KEY_GOOGLE_CLOUD_MESSAGING_SENDER_ID);
    }

    /**
     * Sets the Google cloud messaging sender id to the application.
     *
     * @param context Application context which should be used to store configuration value
     * @param googleCloudMessagingSenderId New google cloud messaging sender id configuration property value.
     */
    public void setGoogleCloudMessagingSenderId(Context context, String googleCloudMessagingSenderId)
    {
        setValue(context, KEY_GOOGLE_CLOUD_MESSAGING_SENDER_ID, googleCloudMessagingSenderId);
    }

    /**
     * Returns the logged in value for the current configuration of the service
     * @return Boolean value indicating if the current configuration for the service is logged in
     */
    public Boolean getLoggedIn(){
        return getBooleanValue(KEY_LOGGED_IN);
    }

    /**
     * Sets the logged in value for the current configuration of the service
     * @param context Application context which should be used to store configuration value
     * @param loggedIn New logged in value
     */
    public void setLoggedIn(Context context, Boolean loggedIn){
        setValue(context, KEY_LOGGED_IN, loggedIn);
    }

    public Boolean getLogging(){
        return getBooleanValue(KEY_LOGGING);
    }
    public void setLogging(Context context, Boolean enabled){
        setValue(context, KEY_LOGGING, enabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignore changes until the values have been loaded once
        if(!loaded) {
            return;
        }
        // Reloads all values, whichever key changed, using the application context from
        // RuntimeController.
        loadPreferences(RuntimeController.getInstance().getApplicationContext());
        // Signalled after the reload so that listeners see the new values.
        signalSettingValueChanged();
    }

    @Override
    public void load(Context context){
        // Only the first call reads storage. Later updates arrive through
        // onSharedPreferenceChanged.
        if(!loaded){
            loadPreferences(context);
            loaded = true;
        }
    }

    private void loadPreferences(Context context){
        for(String key : configurationValues.keySet()){
            configurationValues.get(key).load(context);
        }
    }
}
