/*
 * Holds one GPS fix: latitude, longitude, accuracy and the time it was taken. Values come from the
 * constructor or the setters, and serializeParameters passes them through the context under keys
 * "a" to "d", keeping what the context returns.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

import java.util.Date;

public class GpsLocationSnapshot extends MessageObject {

    // @TSField("a") Double
	private double latitude = 0.0;
	
	// @TSField("b") Double
	private double longitude = 0.0;
	
	// @TSField("c") Double
	private double accuracy = 0.0;
	
	// @TSField("d") Date
	private Date timeStamp = new Date();
	
	/**
	 * Coordinates and accuracy start at 0.0 and timeStamp at the current time from new Date(), so
	 * an unfilled snapshot reads as a fix at 0,0 taken when the object was made.
	 */
	public GpsLocationSnapshot() {
	}
	
	public GpsLocationSnapshot(
			double inLatitude,
			double inLongitude,
			double inAccuracy,
			Date inTimeStamp 
			) {
		latitude = inLatitude;
		longitude = inLongitude;
		accuracy = inAccuracy;
		// The Date is kept by reference, so changing it later alters this snapshot.
		timeStamp = inTimeStamp;
	}
	
	// latitude
	public void setLatitude( double inLatitude ) {
		latitude = inLatitude;
	}
	public double getLatitude() {
		return latitude;
	}

	// longitude
	public void setLongitude( double inLongitude ) {
		longitude = inLongitude;
	}
	public double getLongitude() {
		return longitude;
	}
	
	// accuracy
	public void setAccuracy( double inAccuracy ) {
		accuracy = inAccuracy;
	}
	public double getAccuracy() {
		return accuracy;
	}
	
	// timeStamp
	public void setTimeStamp( Date inTimeStamp ) {
		timeStamp = inTimeStamp;
	}
	public Date getTimeStamp() {
		return timeStamp;
	}

	// Serialize fields:
	
	protected void serializeParameters( ISerializingBaseContext inContext ) {
		latitude = inContext.serialize( "a", latitude );
		longitude = inContext.serialize( "b", longitude );
		accuracy = inContext.serialize( "c", accuracy );
		timeStamp = inContext.serialize( "d", timeStamp );
	}
	
}
