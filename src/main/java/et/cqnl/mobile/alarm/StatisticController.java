/*
 * Static helpers that update named statistics stored in the statistic configuration component,
 * either by incrementing a counter or by storing a given value.
 */
package et.cqnl.mobile.alarm;

import android.content.Context;
import android.util.Log;

import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.StatisticConfiguration;

public class StatisticController {

    public static void incrementStatistic(Context context, String key) {
        StatisticConfiguration config  = (StatisticConfiguration) Configuration.get(ConfigurationComponent.STATISTIC);

        // These null checks only write a debug line under the tag "bugtrace"; execution always
        // continues to the increment below.
        if (config == null) {
            Log.d("bugtrace", "configuration is null");
        }

        if (context == null) {
            Log.d("bugtrace", "context is null");
        }

        if (key == null) {
            Log.d("bugtrace", "key is null");
        }

        config.incrementCounter(context, key);
    }

    public static void setStatistic(Context context, String key, Integer value) {
        StatisticConfiguration config = (StatisticConfiguration) Configuration.get(ConfigurationComponent.STATISTIC);
        // Unlike incrementStatistic, no checks or logging come before this call.
        config.setValue(context, key, value);
    }
}
