/*
 * Extends the base peripheral listener with button, battery and common-data callbacks.
 */
package et.cqnl.mobile.bluetooth.CQ1;

import et.cqnl.mobile.bluetooth.IPeripheralListener;

public interface ICQ1PeripheralListener extends IPeripheralListener {
    void buttonPressed(CQ1ButtonAction action);
    void batteryValueChanged(byte value);
    void commonDataReceived(CQ1CommonData data);
}
