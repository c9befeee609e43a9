/*
 * Holds a smart remote's identifier and battery level as a serializable message object. The
 * no-argument constructor starts it with an empty identifier and a level of 0.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

public class SmartRemoteStatus extends MessageObject
{
	private int batteryLevel;
	private String identifier;
	
	
	public SmartRemoteStatus()
	{
		this.identifier = "";
		this.batteryLevel = 0;
	}
	
	
	public SmartRemoteStatus(final String identifier, final int batteryLevel)
	{
		this.identifier = identifier;
		this.batteryLevel = batteryLevel;
	}
	

	public void setIdentifier(final String identifier) { this.identifier = identifier; }
	

	public String getIdentifier() { return this.identifier; }
	

	public void setBatteryLevel(final int batteryLevel) { this.batteryLevel = batteryLevel; }
	
	
	public int getBatteryLevel() { return this.batteryLevel; }

	
	/**
	 * Each serialize call takes the field's current value and its result is assigned back, so the
	 * value the serializer returns replaces the field. The fields use the short keys "a" and "b",
	 * in that order.
	 */
	@Override
	protected void serializeParameters(final ISerializingBaseContext serializer)
	{
		this.identifier = serializer.serialize("a", this.identifier);
		this.batteryLevel  = serializer.serialize("b", this.batteryLevel);
	}
}
