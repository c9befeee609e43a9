package et.cqnl.mobile.alarm;

import java.util.Date;

public interface AlarmStateListener {

    public enum NoAlarmReason { NORMAL, ALARM_NOT_DELIVERED, NOT_AUTHORIZED }
    
    /**
     * The state of the application or hardware has changed to an alarming state. An alarm
     * has been initiated by the wearer.
     */
    public void alarm();

    /**
     * The state of the application or hardware has changed to an alarming state. An alarm
     * has been initiated by the wearer but has not been confirmed as delivered to the 
     * call center
     */
    public void alarmDelivering();

    /**
     * The state of the application or hardware has changed to an no alarming state. All the
     * parameters are currently in a nominal range of values
     * @param reason of type NoAlarmReason
     */
    public void noAlarm(NoAlarmReason reason);

    /**
     * The system should prompt the user for today's configuration data
     */
    public void noConfiguration();

	/**
	 * Alarm is pending for execution
	 * @param created Date the alarm was created
	 * @param when Time (exactly in the future) when the alarm will be executed
	 */
    public void alarmPending(Date created, Date when);

}
