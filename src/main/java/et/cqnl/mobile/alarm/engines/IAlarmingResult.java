/*
 * Callbacks reporting whether each alarm step (pre-alarm, alarm or reset) was confirmed, not
 * confirmed, rejected or unauthorized.
 */
package et.cqnl.mobile.alarm.engines;

public interface IAlarmingResult
{
	void alarmConfirmed();
	void preAlarmConfirmed();
	void alarmResetConfirmed();
	void notAuthorized();
	void alarmRejected();
	void alarmNotConfirmed();
	void preAlarmNotConfirmed();
	void alarmResetNotConfirmed();
}
