/*
 * Lists the configuration areas, each backed by one Configuration instance.
 */
package et.cqnl.mobile.configuration;

public enum ConfigurationComponent
{
    ALARM,
    PERIPHERAL,
    LOCATION,
    STATISTIC,
    COMMON,
    TRANSLATION
}
