/*
 * Lists the two modes, Unpaired and Paired.
 */
package et.cqnl.mobile.bluetooth.CQ1;

public enum  CQ1Mode {
    Unpaired,
    Paired
}
