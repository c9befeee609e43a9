/*
 * Three location states, stored by name and derived from provider availability.
 */
package et.cqnl.mobile.configuration.cq;

public enum LocationStatus {
    HighAccuracy,
    LowAccuracy,
    Off
}
