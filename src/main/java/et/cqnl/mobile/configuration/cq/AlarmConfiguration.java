package et.cqnl.mobile.configuration.cq;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.messages.personalalarm.AlarmReason;
import et.cqnl.mobile.messages.personalalarm.Contact;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm-component settings, each registered with its default in the constructor. Values are read
 * into memory by load() and re-read on every later shared preference change.
 */
public final class AlarmConfiguration extends Configuration
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = AlarmConfiguration.class.getSimpleName();
    public static final String KEY_COMMUNICATION_URL = "url";
    private static final String KEY_PRE_ALARM_TIMEOUT_IN_SECONDS = "preAlarmTimeoutInSeconds";
    private static final String KEY_MAX_NR_CONNECT_RETRIES = "maxNrConnectRetries";
    private static final String KEY_CONNECT_TIMEOUT = "connectTimeout";
    private static final String KEY_MAX_NR_SENDMSG_RETRIES = "maxNrSendMsgRetries";
    private static final String KEY_SENDMSG_TIMEOUT = "sendMsgTimeout";

    private static final String KEY_CQALERT_BATTERY_LOW_LEVEL_PERCENTAGE = "cqAlertBatteryLowLevelPercentage";
    private static final String KEY_CQALERT_BATTERY_NEARLY_EMPTY_PERCENTAGE = "cqAlertBatteryNearlyEmptyPercentage";
    private static final String KEY_CQ1_BATTERY_LOW_LEVEL_PERCENTAGE = "cq1BatteryLowLevelPercentage";
    private static final String KEY_CQ1_BATTERY_NEARLY_EMPTY_PERCENTAGE = "cq1BatteryNearlyEmptyPercentage";
    private static final String KEY_SYNCHRONIZE_DEVICE_INTERVAL_IN_SECONDS = "synchronizeDeviceIntervalInSeconds";
    private static final String KEY_SYNCHRONIZE_DEVICE_INTERVAL_IN_SECONDS_DURING_ALARM = "synchronizeDeviceIntervalInSecondsDuringAlarm";
    private static final String KEY_RESET_ON_CALL_DISCONNECT = "resetOnCallDisconnect";
    private static final String KEY_MOBILE_APP_SOUND = "mobileAppSound";
    private static final String KEY_MOBILE_APP_VIBRATION = "mobileAppVibration";
    private static final String KEY_MOBILE_APP_VISUAL = "mobileAppVisual";
    private static final String KEY_MOBILE_PERIPHERAL_VISUAL = "mobilePeripheralVisual";
    private static final String KEY_ALARM_REASON = "alarmReason";
    private static final String KEY_ALARM_REASON_TRANSLATION = "alarmReasonTranslation";
    private static final String KEY_CONTACTS = "contacts";
    private static final String KEY_CLIENT_NAME = "clientName";
    private static final String KEY_CLIENT_PHONENUMBER = "clientPhoneNumber";
    private static final String KEY_CONFIG_HASH = "configHash";
    private static final String KEY_ALARM_TIME_TO_LIVE_IN_SECONDS = "alarmTimeToLiveInSeconds";
    private static final String KEY_ALARMING_EFFECTS_CONFIG = "alarmingEffectsConfig";

    private static final String JSONKEY_CONTACT_NAME = "name";
    private static final String JSONKEY_CONTACT_MOBILEPHONENUMBER = "mobilePhoneNumber";

    /**
     * Set by the first load(). Until then preference change callbacks are ignored, and afterwards
     * load() does nothing.
     */
    private boolean loaded = false;

    /**
     * Creates instance of the class
     */
    public AlarmConfiguration() {
        super(ConfigurationComponent.ALARM);
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_MOBILE_APP_SOUND, Boolean.class, true, false));
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_MOBILE_APP_VIBRATION, Boolean.class, true, false));
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_MOBILE_APP_VISUAL, Boolean.class, true, false));
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_MOBILE_PERIPHERAL_VISUAL, Boolean.class, true, false));
        AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_RESET_ON_CALL_DISCONNECT, Boolean.class, true, false));
        AddConfigurationValue(new ConfigurationValue<String>(KEY_ALARM_REASON, String.class, "CareDefault", false));
        AddConfigurationValue(new ConfigurationValue<String>(KEY_ALARM_REASON_TRANSLATION, String.class, "Zorgoproep", false));
        // Contacts are stored as a JSON array string. The default "[]" makes getContacts() return
        // an empty vector.
        AddConfigurationValue(new ConfigurationValue<String>(KEY_CONTACTS, String.class, "[]", false));
        AddConfigurationValue(new ConfigurationValue<String>(KEY_CLIENT_NAME, String.class, "", false));
        AddConfigurationValue(new ConfigurationValue<String>(KEY_CLIENT_PHONENUMBER, String.class, "", false));
        AddConfigurationValue(new ConfigurationValue<String>(KEY_CONFIG_HASH, String.class, "", false));

        AddConfigurationValue(new ConfigurationValue<String>(KEY_COMMUNICATION_URL, String.class, "", true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_PRE_ALARM_TIMEOUT_IN_SECONDS, Integer.class, 5, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_MAX_NR_CONNECT_RETRIES, Integer.class, 3, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_CONNECT_TIMEOUT, Integer.class, 90000, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_MAX_NR_SENDMSG_RETRIES, Integer.class, 3, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_SENDMSG_TIMEOUT, Integer.class, 9000, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_SYNCHRONIZE_DEVICE_INTERVAL_IN_SECONDS, Integer.class, 300, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_SYNCHRONIZE_DEVICE_INTERVAL_IN_SECONDS_DURING_ALARM, Integer.class, 30, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_CQALERT_BATTERY_LOW_LEVEL_PERCENTAGE, Integer.class, 25, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_CQALERT_BATTERY_NEARLY_EMPTY_PERCENTAGE, Integer.class, 10, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_CQ1_BATTERY_LOW_LEVEL_PERCENTAGE, Integer.class, 25, true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_CQ1_BATTERY_NEARLY_EMPTY_PERCENTAGE, Integer.class, 10, true));
        // Each alarm state maps either to one effect object or to an array of steps with an
        // "index". getAlarmingEffectObject matches only on "index" and does not follow "goto"
        // entries.
        AddConfigurationValue(new ConfigurationValue<String>(KEY_ALARMING_EFFECTS_CONFIG, String.class, "{CQ1_ALARM_PRESS:{light:1},CQ1_RESET_PRESS:{light:1},PRE_ALARM:[{index:0,sound:1,light:1,vibrate:100},{index:1,sound:1,goto:1 },],DELIVERING_ALARM:[{index:0,sound:2,light:1,vibrate:500},{index:10,sound:1},{index:19,goto:10}],ALARM:[{index:0,light:1,vibrate:1000},{index:1,sound:2},{index:10,sound:1},{index:19,goto:10}],PRE_ALARM_RESET:{sound:3},ALARM_RESET:{sound:3},ALARM_REJECTED:{index:0,sound:4},ALARM_NOT_DELIVERED:[{index:0,sound:4}]}", true));
        AddConfigurationValue(new ConfigurationValue<Integer>(KEY_ALARM_TIME_TO_LIVE_IN_SECONDS, Integer.class, 3600, true));
    }

     /**
     * Gets the communication url which should be used to communicate with the Alarm service.
     *
     * @return communication url property value
     */
    public String getCommunicationUrl(){
        return getStringValue(KEY_COMMUNICATION_URL);
    }

    /**
     * Sets the communication url which should be used to communicate with the Alarm service.
     *
     * @param context Application context which should be used to store configuration value
     * @param communicationUrl New communication url configuration property value.
     */
    public void setCommunicationUrl(Context context, String communicationUrl){
        setValue(context, KEY_COMMUNICATION_URL, communicationUrl);
    }

    /**
     * Sets the alarm reason configuration value.
     *
     * @param context Application context which should be used to store configuration value
     * @param alarmReason New alarm reason value
     */
    public void setAlarmReason(Context context, String alarmReason){
        setValue(context, KEY_ALARM_REASON, alarmReason);
    }

    /**
     * Sets the translated alarm reason configuration value.
     *
     * @param context Application context which should be used to store configuration value
     * @param translation New alarm reason translation
     */
    public void setAlarmReasonTranslation(Context context, String translation){
        setValue(context, KEY_ALARM_REASON_TRANSLATION, translation);
    }

    /**
     * Sets the configuration hash value.
     *
     * @param context Application context which should be used to store configuration value
     * @param configHash New configuration hash
     */
    public void setConfigHash(Context context, String configHash){
        setValue(context, KEY_CONFIG_HASH, configHash);
    }

    /**
     * Sets the list of contacts.
     *
     * @param context Application context which should be used to store configuration value
     * @param contacts New vector containing et.cqnl.mobile.messages.personalalarm.Contact objects
     */
    public void setContacts(Context context, Vector contacts) {
        // Stored as a JSON array of {name, mobilePhoneNumber} objects, which is the form
        // JsonToContacts reads back.
        setValue(context, KEY_CONTACTS, ContactsToJson(contacts));
    }

    /**
     * Sets the client's name.
     *
     * @param context Application context which should be used to store configuration value
     * @param clientName New name of the client
     */
    public void setClientName(Context context, String clientName) {
        setValue(context, KEY_CLIENT_NAME, clientName);
    }

    /**
     * Sets the client's phone number.
     *
     * @param context Application context which should be used to store configuration value
     * @param clientPhoneNumber New phonenumber of the client.
     */
    public void setClientPhoneNumber(Context context, String clientPhoneNumber) {
        setValue(context, KEY_CLIENT_PHONENUMBER, clientPhoneNumber);
    }

    /**
     * Gets the amount of seconds that an alarm should stay in the pre-alarm state.
     *
     * @return amount of seconds in the pre-alarm state
     */
    public int getPreAlarmTimeoutInSeconds(){
        return getIntegerValue(KEY_PRE_ALARM_TIMEOUT_IN_SECONDS);
    }

    /**
     * Gets the amount of retries a client should attempt to connect to the Alarm service.
     *
     * @return amount of retries for the connect
     */
    public int getMaxNrConnectRetries() {
        return getIntegerValue(KEY_MAX_NR_CONNECT_RETRIES);
    }

    /**
     * Stored value is in milliseconds. The default 90000 is 90 seconds.
     */
    public int getConnectTimeoutMs(){
        return getIntegerValue(KEY_CONNECT_TIMEOUT);
    }

    public int getMaxNrSendMsgRetries() {
        return getIntegerValue(KEY_MAX_NR_SENDMSG_RETRIES);
    }

    /**
     * Stored value is in milliseconds. The default 9000 is 9 seconds.
     */
    public int getSendMsgTimeoutMs(){
        return getIntegerValue(KEY_SENDMSG_TIMEOUT);
    }

    public void setMobileAppSound(Context context, boolean value){
        setValue(context, KEY_MOBILE_APP_SOUND, value);
    }

    /**
     * Gets the configuration value which indicates if sound should be played on the CQMobile application
     * @return boolean indicating that sound should be played
     */
    public boolean getMobileAppSound() {
        return getBooleanValue(KEY_MOBILE_APP_SOUND);
    }

    public void setResetOnCallDisconnect(Context context, boolean value){
        setValue(context, KEY_RESET_ON_CALL_DISCONNECT, value);
    }

    /**
     * Gets the configuration value which indicates if the alarm should be automatically reset on a call disconnect.
     * @return Boolean value indicating if the alarm should be automatically reset on disconnect
     */
    public boolean getResetOnCallDisconnect() {
        return getBooleanValue(KEY_RESET_ON_CALL_DISCONNECT);
    }

    /**
     * Sets the configuration value which indicates if the CQMobile application should vibrate
     * @param context Application context which should be used to store configuration value
     * @param value boolean indicating that the CQMobile application should vibrate
     */
    public void setMobileAppVibration(Context context, boolean value){
        setValue(context, KEY_MOBILE_APP_VIBRATION, value);
    }

    /**
     * Gets the configuration value which indicates if the CQMobile application should vibrate
     * @return boolean indicating that the CQMobile application should vibrate
     */
    public boolean getMobileAppVibration() {
        return getBooleanValue(KEY_MOBILE_APP_VIBRATION);
    }

    public void setMobileAppVisual(Context context, boolean value){
        setValue(context, KEY_MOBILE_APP_VISUAL, value);
    }

    /**
     * Gets the configuration value which indicates if the CQMobile application should show a visual message when alarm is available
     * @return boolean indicating that the CQMobile application should visualize an alarm
     */
    public boolean getMobileAppVisual() {
        return getBooleanValue(KEY_MOBILE_APP_VISUAL);
    }

    public void setMobilePeripheralVisual(Context context, boolean value){
        setValue(context, KEY_MOBILE_PERIPHERAL_VISUAL, value);
    }

    /**
     * Gets the configuration value which indicates if peripheral LEDs may be used to visualize state of CQMobile application
     * @return Boolean value indicating if peripheral LEDs can be used
     */
    public boolean getMobilePeripheralVisual() {
        return getBooleanValue(KEY_MOBILE_PERIPHERAL_VISUAL);
    }

    /**
     * Gets the configuration value containing the last stored alarmReason value.
     * @return The AlarmReason object
     */
    public AlarmReason getAlarmReason() {
        return AlarmReason.fromString(getStringValue(KEY_ALARM_REASON));
    }

    /**
     * Gets the configuration value containing the last stored alarmReason value translation.
     * @return String Object
     */
    public String getAlarmReasonTranslation() {
        return getStringValue(KEY_ALARM_REASON_TRANSLATION);
    }

    /**
     * Gets the configuration value containing the stored configuration hash.
     * @return String Object
     */
    public String getConfigHash() {
        return getStringValue(KEY_CONFIG_HASH);
    }

    public int getSynchronizeDeviceIntervalInSeconds(){
        // Clamped to the range 1 to 86400 seconds (one day). For example, 0 becomes 1 and 172800
        // becomes 86400.
        int nrSeconds = getIntegerValue(KEY_SYNCHRONIZE_DEVICE_INTERVAL_IN_SECONDS);
        // prevent unlogical values
        nrSeconds = Math.min(nrSeconds, 24 * 60 * 60);
        nrSeconds = Math.max(nrSeconds, 1);

        return nrSeconds;
    }

    public int getSynchronizeDeviceIntervalInSecondsDuringAlarm(){
        // Same clamp as the normal interval. The default of 30 passes through unchanged.
        int nrSeconds = getIntegerValue(KEY_SYNCHRONIZE_DEVICE_INTERVAL_IN_SECONDS_DURING_ALARM);
        // prevent unlogical values
        nrSeconds = Math.min(nrSeconds, 24 * 60 * 60);
        nrSeconds = Math.max(nrSeconds, 1);

        return nrSeconds;
    }

    public int getCqAlertBatteryLowLevelPercentage(){
        return getIntegerValue(KEY_CQALERT_BATTERY_LOW_LEVEL_PERCENTAGE);
    }

    public int getCqAlertBatteryNearlyEmptyPercentage(){
        return getIntegerValue(KEY_CQALERT_BATTERY_NEARLY_EMPTY_PERCENTAGE);
    }

    public int getCq1BatteryLowLevelPercentage(){
        return getIntegerValue(KEY_CQ1_BATTERY_LOW_LEVEL_PERCENTAGE);
    }

    public int getCq1BatteryNearlyEmptyPercentage(){
        return getIntegerValue(KEY_CQ1_BATTERY_NEARLY_EMPTY_PERCENTAGE);
    }

    /**
     * Gets the stored contacts.
     * @return Vector containing et.cqnl.mobile.messages.personalalarm.Contact object
     */
    public Vector<Contact> getContacts() {
        return JsonToContacts(getStringValue(KEY_CONTACTS));
    }

    /**
     * Gets the client's name
     */
    public String getClientName() {
        return getStringValue(KEY_CLIENT_NAME);
    }

    /**
     * Gets the client's phone number
     */
    public String getClientPhoneNumber() {
        return getStringValue(KEY_CLIENT_PHONENUMBER);
    }

    /**
     * Returned boxed, unlike the other integer getters.
     */
    public Integer getAlarmTimeToLiveInSeconds() {
        return getIntegerValue(KEY_ALARM_TIME_TO_LIVE_IN_SECONDS);
    }

    /**
     * Returns the alarming effect configuration for the given key at index 0
     * @param effectKey key of the alarming effect configuration
     * @return JSONObject containing the configuration, or null if not found
     */
    public JSONObject getAlarmingEffectObject(String effectKey) { return getAlarmingEffectObject(effectKey, 0); }
    /**
     * Returns the step whose "index" equals timeIndex when the key maps to an array. When the
     * key maps to a single object, that object is returned for any timeIndex.
     */
    public JSONObject getAlarmingEffectObject(String effectKey, int timeIndex) {
        try {
            // The config string is parsed again on every call, so a reloaded value takes effect
            // immediately.
            JSONObject alarmingEffectObject = new JSONObject(getStringValue(KEY_ALARMING_EFFECTS_CONFIG));
            if (alarmingEffectObject.has(effectKey)) {
                // check if linked to array
                try {
                    // If the value is an object, not an array, getJSONArray throws and the catch
                    // below returns the object itself.
                    JSONArray alarmingEffectArray = alarmingEffectObject.getJSONArray(effectKey);
                    for (int i = 0; i < alarmingEffectArray.length(); i++) {
                        JSONObject step = alarmingEffectArray.getJSONObject(i);
                        // Entries without "index" are skipped, and the first match wins. For
                        // example, "ALARM" with timeIndex 10 gives {index:10,sound:1}, and
                        // timeIndex 5 gives null.
                        if (step != null && step.has("index") && timeIndex == step.getInt("index")) {
                            return step;
                        }
                    }
                } catch (JSONException e) {
                    // object
                    return alarmingEffectObject.getJSONObject(effectKey);
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Null when the key is absent, when no array entry has a matching index, or when the
        // config cannot be parsed.
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignore changes until the values have been loaded once
        if(!loaded) {
            return;
        }
        // Reloads every value, not only the changed key, using the application context from
        // RuntimeController rather than the given preferences.
        loadPreferences(RuntimeController.getInstance().getApplicationContext());
        // Signalled after the reload so that listeners read the new values.
        signalSettingValueChanged();
    }

    @Override
    public void load(Context context){
        // Only the first call reads storage. Later calls keep the in-memory values, which are
        // refreshed only by onSharedPreferenceChanged.
        if(!loaded){
            loadPreferences(context);
            loaded = true;
        }
    }

    private void loadPreferences(Context context){
        for(String key : configurationValues.keySet()){
            // Each value reads itself from storage with the given context.
            configurationValues.get(key).load(context);
        }
    }

    /**
     * Never returns null. On malformed JSON, or an entry missing name or mobilePhoneNumber, the
     * contacts parsed before the failure are returned.
     */
    private Vector<Contact> JsonToContacts(String in) {
        Vector<Contact> out = new Vector<>();
        try {
            JSONArray jsonArray = new JSONArray(in);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Contact contact = new Contact(jsonObject.getString(JSONKEY_CONTACT_NAME), jsonObject.getString(JSONKEY_CONTACT_MOBILEPHONENUMBER));
                out.add(contact);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Every element must be a Contact, otherwise the cast throws ClassCastException, which is not
     * caught here. On a JSONException, the array built so far is returned.
     */
    private String ContactsToJson(Vector contacts)
    {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Contact contact : (Vector<Contact>)contacts) {
                JSONObject jsonObject = new JSONObject();
                // With org.json, putting a null value removes the key. JsonToContacts then stops
                // at that entry.
                jsonObject.put(JSONKEY_CONTACT_NAME, contact.getName());
                jsonObject.put(JSONKEY_CONTACT_MOBILEPHONENUMBER, contact.getMobileNumber());
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}
