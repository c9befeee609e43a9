/*
 * Holds the location-tracking settings as typed configuration values, fills them from a JSON
 * settings object, and tracks whether the device's GPS and network location providers are on. The
 * constructor registers thirteen values with their defaults and then starts the status check,
 * which listens for provider-change broadcasts and writes the derived LocationStatus name into the
 * same store as the other values. load reads every registered value once. After that, any
 * shared-preference change reloads all of them and signals listeners; changes that arrive before
 * load are ignored. The getters read the current values by key through the base class.
 */
package et.cqnl.mobile.configuration.cq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationConfiguration extends Configuration implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "LocationConfiguration";

    private static final String KEY_LOCATION_UPDATES_ENABLED = "LocationUpdatesEnabled";
    private static final String KEY_LOCATION_GPS_TIMEOUT = "LocationGpsTimeout";
    private static final String KEY_LOCATION_NETWORK_TIMEOUT = "LocationNetworkTimeout";
    private static final String KEY_LOCATION_INITIAL_NETWORK_TIMEOUT = "LocationInitialNetworkTimeout";
    private static final String KEY_LOCATION_ACTIVE_TIME = "LocationActiveTime";
    private static final String KEY_LOCATION_EXPIRE_TIME = "LocationExpireTime";
    private static final String KEY_LOCATION_USE_GPS_PROVIDER = "LocationUseGpsProvider";
    private static final String KEY_LOCATION_MIN_DISTANCE = "LocationMinDistance";
    private static final String KEY_LOCATION_MIN_INTERVAL = "LocationMinInterval";
    private static final String KEY_LOCATION_MAX_INTERVAL = "LocationMaxInterval";
    private static final String KEY_LOCATION_ALARM_MIN_INTERVAL = "LocationAlarmMinInterval";
    private static final String KEY_LOCATION_ALARM_MAX_INTERVAL = "LocationAlarmMaxInterval";
    /**
     * The only public key here, so other code can refer to the status value by name.
     */
    public static final String KEY_LOCATION_STATUS = "LocationStatus";

    /**
     * Set only by load. It gates onSharedPreferenceChanged, so no preference change triggers a
     * reload or a signal until the first load has read the stored values.
     */
    private boolean loaded = false;

    public LocationConfiguration() {
        super(ConfigurationComponent.LOCATION);

        // Each value is registered with its key, type and default. setFromJson, the getters and
        // loadPreferences all find it by this key, so those keys must match exactly.
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_UPDATES_ENABLED, Boolean.class, false, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_GPS_TIMEOUT, Integer.class, 30, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_NETWORK_TIMEOUT, Integer.class, 120, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_INITIAL_NETWORK_TIMEOUT, Integer.class, 5, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_ACTIVE_TIME, Integer.class, 1200, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_EXPIRE_TIME, Integer.class, 3600, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_USE_GPS_PROVIDER, Boolean.class, true, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_MIN_DISTANCE, Integer.class, 30, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_MIN_INTERVAL, Integer.class, 150, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_MAX_INTERVAL, Integer.class, 900, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_ALARM_MIN_INTERVAL, Integer.class, 60, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_ALARM_MAX_INTERVAL, Integer.class, 360, false));
        // The status starts as the name of Off and is kept as a string rather than an enum, so
        // getLocationStatus must convert it back with valueOf.
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_LOCATION_STATUS, String.class, LocationStatus.Off.toString(), false));

        // This runs last, after KEY_LOCATION_STATUS has been added, because it immediately writes
        // that value. It also needs RuntimeController to hold an application context at the moment
        // this object is built.
        startLocationStatusCheck();
    }

    /**
     * A null object changes nothing. The enabled flag is read unconditionally, so if it is missing
     * or not a boolean, getBoolean throws before anything is set and no other key is applied.
     * Every other key is optional and keeps its current value when absent. An error on a later key
     * stops the walk there but keeps the values already set, and the exception is dropped without
     * any trace.
     */
    public void setFromJson(Context context, JSONObject jsonSettings) {
        if (jsonSettings != null) {
            try {
                this.setValue(context, KEY_LOCATION_UPDATES_ENABLED, jsonSettings.getBoolean(KEY_LOCATION_UPDATES_ENABLED));

                // getInt throws when the value is present but cannot be read as a number, which
                // abandons every key after this one.
                if (jsonSettings.has(KEY_LOCATION_GPS_TIMEOUT)) {
                    this.setValue(context, KEY_LOCATION_GPS_TIMEOUT, jsonSettings.getInt(KEY_LOCATION_GPS_TIMEOUT));
                }
                if (jsonSettings.has(KEY_LOCATION_NETWORK_TIMEOUT)) {
                    this.setValue(context, KEY_LOCATION_NETWORK_TIMEOUT, jsonSettings.getInt(KEY_LOCATION_NETWORK_TIMEOUT));
                }
                if (jsonSettings.has(KEY_LOCATION_INITIAL_NETWORK_TIMEOUT)) {
                    this.setValue(context, KEY_LOCATION_INITIAL_NETWORK_TIMEOUT, jsonSettings.getInt(KEY_LOCATION_INITIAL_NETWORK_TIMEOUT));
                }
                if (jsonSettings.has(KEY_LOCATION_ACTIVE_TIME)) {
                    this.setValue(context, KEY_LOCATION_ACTIVE_TIME, jsonSettings.getInt(KEY_LOCATION_ACTIVE_TIME));
                }
                if (jsonSettings.has(KEY_LOCATION_EXPIRE_TIME)) {
                    this.setValue(context, KEY_LOCATION_EXPIRE_TIME, jsonSettings.getInt(KEY_LOCATION_EXPIRE_TIME));
                }
                // This key is read with getBoolean, unlike the integer keys around it, so a
                // numeric value here throws and ends the update.
                if (jsonSettings.has(KEY_LOCATION_USE_GPS_PROVIDER)) {
                    this.setValue(context, KEY_LOCATION_USE_GPS_PROVIDER, jsonSettings.getBoolean(KEY_LOCATION_USE_GPS_PROVIDER));
                }
                if (jsonSettings.has(KEY_LOCATION_MIN_DISTANCE)) {
                    this.setValue(context, KEY_LOCATION_MIN_DISTANCE, jsonSettings.getInt(KEY_LOCATION_MIN_DISTANCE));
                }
                if (jsonSettings.has(KEY_LOCATION_MIN_INTERVAL)) {
                    this.setValue(context, KEY_LOCATION_MIN_INTERVAL, jsonSettings.getInt(KEY_LOCATION_MIN_INTERVAL));
                }
                if (jsonSettings.has(KEY_LOCATION_MAX_INTERVAL)) {
                    this.setValue(context, KEY_LOCATION_MAX_INTERVAL, jsonSettings.getInt(KEY_LOCATION_MAX_INTERVAL));
                }
                if (jsonSettings.has(KEY_LOCATION_ALARM_MIN_INTERVAL)) {
                    this.setValue(context, KEY_LOCATION_ALARM_MIN_INTERVAL, jsonSettings.getInt(KEY_LOCATION_ALARM_MIN_INTERVAL));
                }
                if (jsonSettings.has(KEY_LOCATION_ALARM_MAX_INTERVAL)) {
                    this.setValue(context, KEY_LOCATION_ALARM_MAX_INTERVAL, jsonSettings.getInt(KEY_LOCATION_ALARM_MAX_INTERVAL));
                }
            } catch (JSONException jsonx) {
            }
        }
    }

    /**
     * Each getter returns whatever the store holds for its key, the default included, with no
     * range check.
     */
    public boolean getUpdatesEnabled() {
        return this.getBooleanValue(KEY_LOCATION_UPDATES_ENABLED);
    }

    public int getGpsTimeout() {
        return this.getIntegerValue(KEY_LOCATION_GPS_TIMEOUT);
    }

    public int getInitialNetworkTimeout() {
        return this.getIntegerValue(KEY_LOCATION_INITIAL_NETWORK_TIMEOUT);
    }

    public int getNetworkTimeout() {
        return this.getIntegerValue(KEY_LOCATION_NETWORK_TIMEOUT);
    }

    public int getActiveTime() {
        return this.getIntegerValue(KEY_LOCATION_ACTIVE_TIME);
    }

    public int getExpireTime() {
        return this.getIntegerValue(KEY_LOCATION_EXPIRE_TIME);
    }

    public boolean getUseGpsProvider() {
        return this.getBooleanValue(KEY_LOCATION_USE_GPS_PROVIDER);
    }

    public int getMinDistance() {
        return this.getIntegerValue(KEY_LOCATION_MIN_DISTANCE);
    }

    /**
     * The interval pair defaults to 150 and 900, but JSON can set the minimum above the maximum
     * and nothing here rejects it. The same holds for the alarm pair, which defaults to 60 and
     * 360.
     */
    public int getMinInterval() {
        return this.getIntegerValue(KEY_LOCATION_MIN_INTERVAL);
    }

    public int getMaxInterval() {
        return this.getIntegerValue(KEY_LOCATION_MAX_INTERVAL);
    }

    public int getAlarmMinInterval() {
        return this.getIntegerValue(KEY_LOCATION_ALARM_MIN_INTERVAL);
    }

    public int getAlarmMaxInterval() {
        return this.getIntegerValue(KEY_LOCATION_ALARM_MAX_INTERVAL);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not exactly one of the three
     * enum names. The default and updateLocationStatus only write names produced by toString, so
     * values written by this class convert.
     */
    public LocationStatus getLocationStatus() {
        return LocationStatus.valueOf(this.getStringValue(KEY_LOCATION_STATUS));
    }

    /**
     * The key and preferences arguments are not used. Any change reloads every registered value,
     * using the application context from RuntimeController, and then signals listeners once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!loaded) {
            return;
        }

        Context ctx = RuntimeController.getInstance().getApplicationContext();

        this.loadPreferences(ctx);

        this.signalSettingValueChanged();
    }

    @Override
    public void load(Context ctx) {
        // Only the first call reads preferences and later calls do nothing, so any later reload
        // comes only through onSharedPreferenceChanged.
        if (!loaded) {
            this.loadPreferences(ctx);

            loaded = true;
        }
    }

    /**
     * Calls load on each registered value in the map's iteration order. The raw ConfigurationValue
     * type means no type check happens here.
     */
    private void loadPreferences(Context ctx) {
        for (String key : this.configurationValues.keySet()) {
            ConfigurationValue item = this.configurationValues.get(key);

            item.load(ctx);
        }
    }

    // Keeps the stored location status in sync with the enabled location providers.
    private void startLocationStatusCheck() {
        final Context ctx = RuntimeController.getInstance().getApplicationContext();

        // The anonymous receiver recomputes the status on each PROVIDERS_CHANGED_ACTION broadcast,
        // using the context it is handed.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLocationStatus(context);
            }
        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Computes an initial status straight away, because the broadcast only fires on a later
        // provider change.
        updateLocationStatus(ctx);
    }

    /**
     * Maps the two providers to a status. Both enabled gives HighAccuracy, exactly one of GPS or
     * network gives LowAccuracy, and neither leaves Off. For example, GPS off with network on
     * reaches the else-if and yields LowAccuracy.
     */
    private void updateLocationStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationStatus locationStatus = LocationStatus.Off;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationStatus = LocationStatus.HighAccuracy;
            } else {
                locationStatus = LocationStatus.LowAccuracy;
            }
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationStatus = LocationStatus.LowAccuracy;
        }

        // Stores the enum name as a string through setValue, the same path that JSON settings
        // take.
        this.setValue(context, KEY_LOCATION_STATUS, locationStatus.toString());
    }
}
