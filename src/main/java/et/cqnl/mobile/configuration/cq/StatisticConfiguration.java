/*
 * Keeps a percentage and nineteen event counters as integer values that all default to zero, with
 * a get and set method for each and a synchronized incrementCounter for counting single events.
 * The key constants are public so callers can name a counter when incrementing it. load reads all
 * values once. After that, shared-preference changes reload them all and signal listeners.
 */
package et.cqnl.mobile.configuration.cq;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

public final class StatisticConfiguration extends Configuration implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Every key here is public, unlike in the other configuration classes, because
     * incrementCounter takes its key from the caller.
     */
    public static final String KEY_PERCENTAGE = "Percentage";
    public static final String KEY_CQ1_RESET_COUNTER = "CQ1ResetCounter";
    public static final String KEY_PRE_ALARM_COUNTER = "PreAlarmCounter";
    public static final String KEY_ALARM_RESET_COUNTER = "AlarmResetCounter";
    public static final String KEY_ALARM_COUNTER = "AlarmCounter";
    public static final String KEY_ALARM_TO_PLATFORM_COUNTER = "AlarmToPlatformCounter";
    public static final String KEY_ALARM_VIA_SMS_COUNTER = "AlarmViaSmsCounter";
    public static final String KEY_ALARM_NOT_DELIVERED_COUNTER = "AlarmNotDeliveredCounter";
    public static final String KEY_CQ1_CONNECT_COUNTER = "CQ1ConnectCounter";
    public static final String KEY_CQ1_DISCONNECT_COUNTER = "CQ1DisconnectCounter";
    public static final String KEY_PAIR_START_COUNTER = "PairStartCounter";
    public static final String KEY_PAIR_FAILED_COUNTER = "PairFailedCounter";
    public static final String KEY_SENDING_PRE_ALARM_COUNTER = "SendingPreAlarmCounter";
    public static final String KEY_SENDING_PRE_ALARM_SEND_ALARM_COUNTER = "SendingPreAlarmSendAlarmCounter";
    public static final String KEY_SENDING_PRE_ALARM_SEND_RESET_COUNTER = "SendingPreAlarmSendResetCounter";
    public static final String KEY_SENDING_ALARM_COUNTER = "SendingAlarmCounter";
    public static final String KEY_SENDING_ALARM_SEND_RESET_COUNTER = "SendingAlarmSendResetCounter";
    public static final String KEY_SENDING_ALARM_RESET_COUNTER = "SendingAlarmResetCounter";
    public static final String KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_COUNTER = "SendingAlarmResetSendPreAlarmCounter";
    public static final String KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM_COUNTER = "SendingAlarmResetSendPreAlarmSendAlarmCounter";

    /**
     * Set only by load. It blocks reloads and signals from preference changes until the first load
     * has run.
     */
    private boolean loaded = false;

    public StatisticConfiguration() {
        super(ConfigurationComponent.STATISTIC);

        // Each value is an Integer starting at 0. A stored -1 is treated by incrementCounter as if
        // it were 0.
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_PERCENTAGE, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_CQ1_RESET_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_PRE_ALARM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_ALARM_RESET_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_ALARM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_ALARM_TO_PLATFORM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_ALARM_VIA_SMS_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_ALARM_NOT_DELIVERED_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_CQ1_CONNECT_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_CQ1_DISCONNECT_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_PAIR_START_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_PAIR_FAILED_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_PRE_ALARM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_PRE_ALARM_SEND_ALARM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_PRE_ALARM_SEND_RESET_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_ALARM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_ALARM_SEND_RESET_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_ALARM_RESET_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_COUNTER, Integer.class, 0, false));
        this.AddConfigurationValue(new ConfigurationValue<>(KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM_COUNTER, Integer.class, 0, false));
    }

    /**
     * Getters return the boxed Integer held for the key. Setters store the given value outright,
     * replacing any count, and do not apply incrementCounter's null and -1 handling.
     */
    public Integer getPercentage(){
        return  this.getIntegerValue(KEY_PERCENTAGE);
    }
    /**
     * No range check is made, so a percentage above 100 or below 0 is passed on as given.
     */
    public void setPercentage(Context context,Integer value) {
        this.setValue(context,KEY_PERCENTAGE,value);
    }
    /**
     * Reading a counter does not change or reset it.
     */
    public Integer getCQ1ResetCounter(){
        return  this.getIntegerValue(KEY_CQ1_RESET_COUNTER);
    }
    /**
     * Setting a counter to 0 is the way to clear it, because incrementCounter only ever adds one.
     */
    public void setCQ1ResetCounter(Context context,Integer value) {
        this.setValue(context,KEY_CQ1_RESET_COUNTER,value);
    }
    public Integer getPreAlarmCounter(){
        return  this.getIntegerValue(KEY_PRE_ALARM_COUNTER);
    }
    public void setPreAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_PRE_ALARM_COUNTER,value);
    }
    public Integer getAlarmResetCounter(){
        return  this.getIntegerValue(KEY_ALARM_RESET_COUNTER);
    }
    public void setAlarmResetCounter(Context context,Integer value) {
        this.setValue(context,KEY_ALARM_RESET_COUNTER,value);
    }

    /**
     * Reading a counter with a getter and then writing it back with a setter is not atomic.
     * incrementCounter does both steps under the instance lock.
     */
    public Integer getAlarmCounter(){
        return  this.getIntegerValue(KEY_ALARM_COUNTER);
    }
    public void setAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_ALARM_COUNTER,value);
    }

    public Integer getAlarmToPlatformCounter(){
        return  this.getIntegerValue(KEY_ALARM_TO_PLATFORM_COUNTER);
    }
    public void setAlarmToPlatformCounter(Context context,Integer value) {
        this.setValue(context,KEY_ALARM_TO_PLATFORM_COUNTER,value);
    }

    public Integer getAlarmViaSmsCounter(){
        return  this.getIntegerValue(KEY_ALARM_VIA_SMS_COUNTER);
    }
    public void setAlarmViaSmsCounter(Context context,Integer value) {
        this.setValue(context,KEY_ALARM_VIA_SMS_COUNTER,value);
    }

    /**
     * Like every setter here, this takes the context that setValue needs to store the value.
     */
    public Integer getAlarmNotDeliveredCounter(){
        return  this.getIntegerValue(KEY_ALARM_NOT_DELIVERED_COUNTER);
    }
    public void setAlarmNotDeliveredCounter(Context context,Integer value) {
        this.setValue(context,KEY_ALARM_NOT_DELIVERED_COUNTER,value);
    }

    public Integer getCQ1ConnectCounter(){
        return  this.getIntegerValue(KEY_CQ1_CONNECT_COUNTER);
    }
    public void setCQ1ConnectCounter(Context context,Integer value) {
        this.setValue(context,KEY_CQ1_CONNECT_COUNTER,value);
    }

    public Integer getCQ1DisconnectCounter(){
        return  this.getIntegerValue(KEY_CQ1_DISCONNECT_COUNTER);
    }
    public void setCQ1DisconnectCounter(Context context,Integer value) {
        this.setValue(context,KEY_CQ1_DISCONNECT_COUNTER,value);
    }

    public Integer getPairStartCounter(){
        return  this.getIntegerValue(KEY_PAIR_START_COUNTER);
    }
    public void setPairStartCounter(Context context,Integer value) {
        this.setValue(context,KEY_PAIR_START_COUNTER,value);
    }

    /**
     * The start and failed pairing counts are separate entries, and incrementing one leaves the
     * other unchanged.
     */
    public Integer getPairFailedCounter(){
        return  this.getIntegerValue(KEY_PAIR_FAILED_COUNTER);
    }
    public void setPairFailedCounter(Context context,Integer value) {
        this.setValue(context,KEY_PAIR_FAILED_COUNTER,value);
    }
    /**
     * The Sending counters follow the same get and set pattern. Each is its own entry, apart from
     * the plain pre-alarm and alarm counters, so updating one never moves another.
     */
    public Integer getSendingPreAlarmCounter(){
        return  this.getIntegerValue(KEY_SENDING_PRE_ALARM_COUNTER);
    }
    public void setSendingPreAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_PRE_ALARM_COUNTER,value);
    }

    public Integer getSendingPreAlarmSendAlarmCounter(){
        return  this.getIntegerValue(KEY_SENDING_PRE_ALARM_SEND_ALARM_COUNTER);
    }
    public void setSendingPreAlarmSendAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_PRE_ALARM_SEND_ALARM_COUNTER,value);
    }

    public Integer getSendingPreAlarmSendResetCounter(){
        return  this.getIntegerValue(KEY_SENDING_PRE_ALARM_SEND_RESET_COUNTER);
    }
    public void setSendingPreAlarmSendResetCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_PRE_ALARM_SEND_RESET_COUNTER,value);
    }

    /**
     * These getters return Integer rather than int, so callers that unbox the result rely on the
     * stored value not being null.
     */
    public Integer getSendingAlarmCounter(){
        return  this.getIntegerValue(KEY_SENDING_ALARM_COUNTER);
    }
    public void setSendingAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_ALARM_COUNTER,value);
    }

    public Integer getSendingAlarmSendResetCounter(){
        return  this.getIntegerValue(KEY_SENDING_ALARM_SEND_RESET_COUNTER);
    }
    public void setSendingAlarmSendResetCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_ALARM_SEND_RESET_COUNTER,value);
    }

    public Integer getSendingAlarmResetCounter(){
        return  this.getIntegerValue(KEY_SENDING_ALARM_RESET_COUNTER);
    }
    public void setSendingAlarmResetCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_ALARM_RESET_COUNTER,value);
    }

    /**
     * The reset-then-pre-alarm counters are stored under their own keys and are untouched by the
     * plain alarm reset counter.
     */
    public Integer getSendingAlarmResetSendPreAlarmCounter(){
        return  this.getIntegerValue(KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_COUNTER);
    }
    public void setSendingAlarmResetSendPreAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_COUNTER,value);
    }

    /**
     * The last get and set pair. Its key is the final value registered in the constructor.
     */
    public Integer getSendingAlarmResetSendPreAlarmSendAlarmCounter(){
        return  this.getIntegerValue(KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM_COUNTER);
    }
    public void setSendingAlarmResetSendPreAlarmSendAlarmCounter(Context context,Integer value) {
        this.setValue(context,KEY_SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM_COUNTER,value);
    }

    /**
     * Synchronized on this instance, so two increments of the same key cannot both read the same
     * old count. The set methods take no lock, so a concurrent set can still be overwritten. A
     * null or -1 reading counts as 0, so -1 becomes 1 and 4 becomes 5. At Integer.MAX_VALUE the
     * increment wraps to Integer.MIN_VALUE.
     */
    public synchronized void incrementCounter(Context context, String key) {
        // The key is not checked here. Callers pass one of the public keys above.
        Integer counter = this.getIntegerValue(key);

        if ((counter == null) || (counter == -1)) {
            counter = 0;
        }

        counter++;

        // Stores the result through the same setValue path as the set methods, while still inside
        // the lock.
        this.setValue(context, key, counter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!loaded) {
            return;
        }

        // Uses the application context from RuntimeController and ignores the preferences object
        // and the key, reloading every value.
        Context ctx = RuntimeController.getInstance().getApplicationContext();

        this.loadPreferences(ctx);

        this.signalSettingValueChanged();
    }

    @Override
    public void load(Context ctx) {
        // Only the first call reads preferences, and later calls return without doing anything.
        if (!loaded) {
            this.loadPreferences(ctx);

            loaded = true;
        }
    }

    /**
     * Calls load on each registered value in the map's iteration order. With twenty entries, this
     * reads all of them on every preference change after load.
     */
    private void loadPreferences(Context ctx) {
        for (String key : this.configurationValues.keySet()) {
            ConfigurationValue item = this.configurationValues.get(key);

            item.load(ctx);
        }
    }
}
