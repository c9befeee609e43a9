/*
 * Contract for an alarm channel: an optional pre-alarm, raising the alarm, a local or remote
 * reset, and teardown.
 */
package et.cqnl.mobile.alarm.engines;

public interface IAlarming extends IStoppable {
	public enum AlarmingType { Portal, SMS }
	
	public void preAlarm(String alarmId);
	public void alarm();
	public void resetAlarm();
    public void remoteResetAlarm();
}
