/*
 * Keeps one typed settings object per configuration component, created once in a static block and
 * reached through get. Each subclass registers ConfigurationValue entries keyed by their storage
 * key. Each entry holds a current value and a default, and its typed setValue writes the value to
 * Android SharedPreferences on every call. The public setters mark the component dirty when a
 * value really changes and tracking is on, and marking dirty notifies registered callbacks with
 * the component and this object. getJSONObject dumps the current values together with the
 * component name.
 */
package et.cqnl.mobile.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.ConfigurationCallback;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.configuration.cq.CommonConfiguration;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;
import et.cqnl.mobile.configuration.cq.PeripheralConfiguration;
import et.cqnl.mobile.configuration.cq.StatisticConfiguration;
import et.cqnl.mobile.configuration.cq.TranslationConfiguration;
import et.cqnl.util.DateTools;
import et.cqnl.util.StringTools;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Configuration
{
    private static final String TAG = "Configuration";

    /**
     * Holds one instance per enum constant; EnumMap iterates in declaration order, so
     * getConfigurations yields ALARM first and TRANSLATION last.
     */
    private static final Map<ConfigurationComponent, Configuration> CONFIGURATIONS =
            new EnumMap<ConfigurationComponent, Configuration>(ConfigurationComponent.class);
    static
    {
        ConfigurationComponent[] configurationComponents = ConfigurationComponent.values();
        // The switch has a case for every current constant; a constant without a case would get no
        // entry, and get would return null for it.
        for (ConfigurationComponent configurationComponent : configurationComponents)
        {
            switch (configurationComponent)
            {
                case ALARM:
                    CONFIGURATIONS.put(configurationComponent, new AlarmConfiguration());
                    break;

                case PERIPHERAL:
                    CONFIGURATIONS.put(configurationComponent, new PeripheralConfiguration());
                    break;

                case LOCATION:
                    CONFIGURATIONS.put(configurationComponent, new LocationConfiguration());
                    break;

                case STATISTIC:
                    CONFIGURATIONS.put(configurationComponent, new StatisticConfiguration());
                    break;

                case COMMON:
                    CONFIGURATIONS.put(configurationComponent, new CommonConfiguration());
                    break;

                case TRANSLATION:
                    CONFIGURATIONS.put(configurationComponent, new TranslationConfiguration());
                    break;
            }
        }
    }

    /**
     * Returns the shared instance built in the static block, so all callers for one component see
     * the same values and listeners.
     */
    public static Configuration get(ConfigurationComponent configurationComponent)
    {
        return CONFIGURATIONS.get(configurationComponent);
    }

    /**
     * Returns the map's values view, in enum declaration order.
     */
    public static Collection<Configuration> getConfigurations()
    {
        return CONFIGURATIONS.values();
    }

    private static final String KEY_DIRTY = "dirty";

    /**
     * Each entry's map key is its storage key, except the dirty flag, which is stored under
     * "<component>.dirty" but looked up here as "dirty".
     */
    protected Map<String, ConfigurationValue> configurationValues = new HashMap<String, ConfigurationValue>();

    /**
     * Holds the callbacks told about changes; it is guarded by changeListenersLock and copied
     * before notification.
     */
    private final Vector<ConfigurationCallback> changeListeners = new Vector<ConfigurationCallback>();
    private final Object changeListenersLock = new Object();

    /**
     * When false, the public setters still store and save values but no longer mark the component
     * dirty.
     */
    private boolean trackChanges = true;

    private ConfigurationComponent component = null;

    protected Configuration(ConfigurationComponent component)
    {
        this.component = component;

        // Every component carries a "dirty" flag, default false, that the platform may not
        // override. All components share one preferences file, so each stores its flag under a
        // key of its own, such as "ALARM.dirty".
        configurationValues.put(KEY_DIRTY, new ConfigurationValue<Boolean>(component + "." + KEY_DIRTY, Boolean.class, false, false));
    }

    /**
     * Registering a second entry with the same key replaces the earlier one.
     */
    protected void AddConfigurationValue(ConfigurationValue configurationValue)
    {
        this.configurationValues.put(configurationValue.getKey(), configurationValue);
    }

    public ConfigurationComponent getComponent()
    {
        return this.component;
    }

    public void setTrackChanges(boolean flag)
    {
        trackChanges = flag;
    }

    private boolean getTrackChanges()
    {
        return trackChanges;
    }

    public void setValue(Context context, String key, String value)
    {
        setValue(context, key, value, true);
    }

    /**
     * Unknown keys are logged and ignored. Because the entry is a raw ConfigurationValue, this
     * call picks the String overload, which parses the text into the entry's type; for example
     * "30" on an Integer entry stores 30. Writing 30 over 30 saves again but reports no change, so
     * dirty is not set.
     */
    private void setValue(Context context, String key, String value, boolean track)
    {
        if (!configurationValues.containsKey(key))
        {
            RuntimeController.getInstance().errorLog("AlarmConfiguration", key + " not found");
            return;
        }

        ConfigurationValue configurationValue = configurationValues.get(key);
        boolean changed = configurationValue.setValue(context, value);
        if (changed && track && getTrackChanges())
        {
            setDirty(context, true);
        }
    }

    public void setValue(Context context, String key, Integer value)
    {
        setValue(context, key, value, true);
    }

    /**
     * This overload ends in the untyped setValue, so the number is stored as given, without any
     * conversion.
     */
    private void setValue(Context context, String key, Integer value, boolean track)
    {
        if (!configurationValues.containsKey(key))
        {
            RuntimeController.getInstance().errorLog("AlarmConfiguration", key + " not found");
            return;
        }

        ConfigurationValue configurationValue = configurationValues.get(key);
        boolean changed = configurationValue.setValue(context, value);
        if (changed && track && getTrackChanges())
        {
            setDirty(context, true);
        }
    }

    /**
     * Protected, so only subclasses set Boolean values; the private variant with track=false is
     * the one setDirty uses.
     */
    protected void setValue(Context context, String key, Boolean value)
    {
        setValue(context, key, value, true);
    }

    private void setValue(Context context, String key, Boolean value, boolean track)
    {
        if (!configurationValues.containsKey(key))
        {
            RuntimeController.getInstance().errorLog("AlarmConfiguration", key + " not found");
            return;
        }

        ConfigurationValue configurationValue = configurationValues.get(key);
        boolean changed = configurationValue.setValue(context, value);
        if (changed && track && getTrackChanges())
        {
            setDirty(context, true);
        }
    }

    protected void setValue(Context context, String key, Date value)
    {
        setValue(context, key, value, true);
    }

    /**
     * Dates are compared by their toString text, so two Dates that differ only in milliseconds
     * count as unchanged and do not set dirty.
     */
    private void setValue(Context context, String key, Date value, boolean track)
    {
        if (!configurationValues.containsKey(key))
        {
            RuntimeController.getInstance().errorLog("AlarmConfiguration", key + " not found");
            return;
        }

        ConfigurationValue configurationValue = configurationValues.get(key);
        boolean changed = configurationValue.setValue(context, value);
        if (changed && track && getTrackChanges())
        {
            setDirty(context, true);
        }
    }

    /**
     * Returns the flag fixed when the entry was constructed; for the dirty flag this is false.
     */
    public Boolean getAllowPlatformOverride(String key)
    {
        ConfigurationValue configurationValue = configurationValues.get(key);

        return configurationValue.getAllowPlatformOverride();
    }

    /**
     * The getters cast the stored value to the requested type. They return null until the entry
     * has been loaded or set.
     */
    protected String getStringValue(String key)
    {
        ConfigurationValue configurationValue = configurationValues.get(key);

        return (String)configurationValue.getValue();
    }

    protected Date getDateValue(String key)
    {
        ConfigurationValue configurationValue = configurationValues.get(key);

        return (Date)configurationValue.getValue();
    }

    protected Integer getIntegerValue(String key)
    {
        ConfigurationValue configurationValue = configurationValues.get(key);

        return (Integer)configurationValue.getValue();
    }

    protected Boolean getBooleanValue(String key)
    {
        ConfigurationValue configurationValue = configurationValues.get(key);

        return (Boolean)configurationValue.getValue();
    }

    private Object getValue(String key)
    {
        ConfigurationValue configurationValue = configurationValues.get(key);

        return configurationValue.getValue();
    }

    /**
     * Writes the flag with tracking off, so setting dirty cannot recurse into itself. Only true
     * notifies listeners; clearing the flag with false is silent.
     */
    public void setDirty(Context context, boolean flag)
    {
        RuntimeController.getInstance().debugLog(TAG, "setDirty: " + flag);

        setValue(context, KEY_DIRTY, flag, false);
        if (flag)
        {
            signalSettingValueChanged();
        }
    }

    public boolean getDirty()
    {
        return getBooleanValue(KEY_DIRTY);
    }

    public boolean containsKey(String key)
    {
        return configurationValues.containsKey(key);
    }

    private Set<String> getKeys()
    {
        return configurationValues.keySet();
    }

    /**
     * Sets every entry not named in ignoreKeys back to its default and saves it, including the
     * dirty flag. Listeners are notified once if any entry changed, but the component is not
     * marked dirty.
     */
    public void resetToDefaultValues(Context context, String[] ignoreKeys)
    {
        boolean changed = false;
        Set<String> keys = configurationValues.keySet();
        for (String key : keys)
        {
            if (ignoreKeys != null && contains(ignoreKeys, key))
            {
                continue;
            }
            ConfigurationValue configurationValue = configurationValues.get(key);
            // setValue is evaluated before "|| changed", so every key is still reset after the
            // first change, and changed stays true once set.
            if (configurationValue.setValue(context, configurationValue.defaultValue) || changed)
            {
                changed = true;
            }
        }
        if (changed)
        {
            signalSettingValueChanged();
        }
    }

    public void resetToDefaultValues(Context context)
    {
        resetToDefaultValues(context, null);
    }

    /**
     * Adding the same callback twice has no effect.
     */
    public synchronized void registerStateCallbackHandler(ConfigurationCallback configurationCallback)
    {
        synchronized (changeListenersLock)
        {
            if (!changeListeners.contains(configurationCallback))
            {
                changeListeners.add(configurationCallback);
            }
        }
    }

    /**
     * Removing a callback that is not registered does nothing.
     */
    public synchronized void unregisterStateCallbackHandler(ConfigurationCallback configurationCallback)
    {
        synchronized (changeListenersLock)
        {
            if (changeListeners.contains(configurationCallback))
            {
                changeListeners.remove(configurationCallback);
            }
        }
    }

    /**
     * Takes a snapshot of the callbacks under the lock and calls them outside it, so a callback
     * may register or unregister without changing the list being walked. Callbacks run on the
     * calling thread.
     */
    public void signalSettingValueChanged()
    {
        Vector<ConfigurationCallback> changeListeners;
        synchronized (changeListenersLock)
        {
            changeListeners = new Vector<ConfigurationCallback>(this.changeListeners);
        }

        for (ConfigurationCallback configurationCallback : changeListeners)
        {
            configurationCallback.signalStateChange(this.component, this);
        }
    }

    public abstract void load(Context context);

    /**
     * An inner class, so each entry belongs to a Configuration instance. It holds one setting with
     * its storage key, Java type, default and platform-override flag; the type selects how the
     * value is stored and parsed.
     */
    public class ConfigurationValue<T>
    {
        private static final String TAG = "ConfigurationValue";

        protected String key;
        protected Class<T> type;
        protected T value;
        protected T defaultValue;
        protected boolean allowPlatformOverride;

        public ConfigurationValue(String key, Class<T> type,
                                  T defaultValue,
                                  boolean allowPlatformOverride)
        {
            this.key = key;
            this.defaultValue = defaultValue;
            this.type = type;
            this.allowPlatformOverride = allowPlatformOverride;
        }

        /**
         * Stores and saves even when the value is unchanged; the return value tells the caller
         * whether the text form differed, and that drives dirty marking.
         */
        public boolean setValue(Context context, T value)
        {
            boolean changed = isDifferent(value,  this.value);
            if (changed)
            {
                RuntimeController.getInstance().debugLog(TAG, "Configuration value '" + key + "' changed: '" + this.value + "' => '" + value + "'");
            }
            this.value = value;
            save(context);
            return changed;
        }

        public String getKey()
        {
            return key;
        }

        public T getValue()
        {
            return value;
        }

        public boolean getAllowPlatformOverride()
        {
            return allowPlatformOverride;
        }

        public void save(Context context)
        {
            SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor(context);

            // Strings, Integers and Booleans use the native preference types, and Dates are stored
            // as ISO 8601 strings. Any other type writes nothing but still commits.
            if (type == String.class)
            {
                sharedPreferencesEditor.putString(key, (String)value);
            }
            else if (type == Integer.class)
            {
                sharedPreferencesEditor.putInt(key, (Integer)value);
            }
            else if (type == Boolean.class)
            {
                sharedPreferencesEditor.putBoolean(key, (Boolean)value);
            }
            else if (type == Date.class)
            {
                sharedPreferencesEditor.putString(key, DateTools.toISO8601String((Date)value));
            }
            // commit writes synchronously, so the calling thread waits for the write to finish.
            sharedPreferencesEditor.commit();
        }

        /**
         * Converts the text to the entry's type before storing it. A non-numeric string on an
         * Integer entry lets the NumberFormatException from parseInt reach the caller; an entry of
         * any other type returns false and stores nothing.
         */
        public boolean setValue(Context context, String value)
        {
            if (type == String.class)
            {
                return setValue(context, type.cast(value));
            }

            if (type == Integer.class)
            {
                return setValue(context, type.cast(Integer.parseInt(value)));
            }
            if (type == Boolean.class)
            {
                return setValue(context, type.cast(StringTools.parseBoolean(value)));
            }
            if (type == Date.class)
            {
                return setValue(context, type.cast(DateTools.parseISO8601Date(value)));
            }
            return false;
        }
        /**
         * A missing key is initialised from the default and written back, so the next load finds
         * it. Otherwise the stored value is read directly, with no logging and no change reported.
         */
        public void load(Context context)
        {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(AlarmConfiguration.class.getName(), Context.MODE_PRIVATE);
            if (!sharedPreferences.contains(key))
            {
                setValue(context, defaultValue);
            }
            else
            {
                if (type == String.class)
                {
                    value = type.cast(sharedPreferences.getString(key, (String)defaultValue));
                }
                else if (type == Integer.class)
                {
                    value = type.cast(sharedPreferences.getInt(key, (Integer)defaultValue));
                }
                else if (type == Boolean.class)
                {
                    value = type.cast(sharedPreferences.getBoolean(key, (Boolean)defaultValue));
                }
                else if (type == Date.class)
                {
                    value = type.cast(DateTools.parseISO8601Date(sharedPreferences.getString(key,
                            DateTools.toISO8601String((Date)defaultValue))));
                }
            }
        }

        /**
         * Null equals null, and null against non-null differs; otherwise the toString texts are
         * compared, so Integer 5 and Integer 5 are equal.
         */
        private boolean isDifferent(T a, T b)
        {
            if (a == null && b == null)
            {
                return false;
            }
            if (a == null && b != null)
            {
                return true;
            }
            if (a!= null && b == null)
            {
                return true;
            }

            return a.toString().compareTo(b.toString()) != 0;
        }

        /**
         * Uses the same preferences file as load, named after AlarmConfiguration's class name.
         */
        private SharedPreferences.Editor getSharedPreferencesEditor(Context context)
        {
            return context.getSharedPreferences(AlarmConfiguration.class.getName(), Context.MODE_PRIVATE).edit();
        }
    }

    /**
     * A null-aware linear search: a null value matches a null element; otherwise a match needs
     * identity or equals.
     */
    private static <T> boolean contains(T[] array, T value)
    {
        if(value == null) {
            for (T val : array) {
                if (val == null) {
                    return true;
                }
            }
        }
        else {
            for (T val : array) {
                if (val == value || value.equals(val)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts each entry's current value under its map key, then the component under "component". A
     * null value removes that key from the JSONObject, and a JSONException drops only the key that
     * raised it.
     */
    public JSONObject getJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        Set<String> keys = getKeys();

        Object value;
        for (String key : keys)
        {
            value = getValue(key);
            try
            {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                /* Ignore */
            }
        }
        try
        {
            jsonObject.put("component", this.component);
        } catch (JSONException e)
        {
            /* Ignore */
        }

        return jsonObject;
    }
}
