/*
 * Mutable holder for status values: location status, Bluetooth flag, two byte battery levels and
 * CQ1 pairing and connection flags.
 */
package et.cqnl.mobile.alarm;

import et.cqnl.mobile.configuration.cq.LocationStatus;

public class SendStatusData {

	public LocationStatus locationStatus;
	public boolean bluetoothOn;
	public byte batteryLevel;
	public byte cq1BatteryLevel;
	public boolean isCq1Paired;
	public boolean isCq1Connected;

}
