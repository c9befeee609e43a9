package et.cqnl.mobile.bluetooth.CQ1;

public interface ICQ1ActionCallback {
    /**
     * timeout separates a timeout from other failures.
     */
    void failed(CQ1Peripheral peripheral, boolean timeout);
    void succes(CQ1Peripheral peripheral);
}
