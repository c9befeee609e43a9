package et.cqnl.mobile.bluetooth.CQ1;

public interface ICQ1ActionCallback {
    /**
     * wasCorrectDevice is true when the device answered but is not paired to this phone, and
     * false when a request to it was refused or lost.
     */
    void failed(CQ1Peripheral peripheral, boolean wasCorrectDevice);
    void succes(CQ1Peripheral peripheral);
}
