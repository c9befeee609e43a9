/*
 * The two button actions a listener can receive: ALARM and RESET.
 */
package et.cqnl.mobile.bluetooth.CQ1;

public enum CQ1ButtonAction {
    ALARM,
    RESET
}
