/*
 * Callbacks that report how sending an alarm ended (delivered, not delivered, rejected or not
 * authorized) and whether an alarm reset was delivered.
 */
package et.cqnl.mobile.alarm;

public interface AlarmingResultListener {

    public void alarmDelivered();
    public void alarmNotDelivered();
    public void alarmRejected();
    public void notAuthorized();
    
    // Results of resetting an alarm
    public void resetAlarmDelivered();
    public void resetAlarmNotDelivered();
    
}
