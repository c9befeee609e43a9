/*
 * Pairs a raw byte array of satellite data with a time stamp and passes both through the
 * serializing context under keys "a" and "b".
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

import java.util.Date;

public class GpsSatelliteData extends MessageObject {

    // @TSField("a") Binary
	private byte[] data = null;
	
	// @TSField("b") Date
	private Date timeStamp = new Date();
	
	/**
	 * data starts as null, not as an empty array, and timeStamp as the current time.
	 */
	public GpsSatelliteData() {
	}
	
	public GpsSatelliteData(
			byte[] inData,
			Date inTimeStamp 
	) {
		// The array is stored, not copied, so the caller's later writes to it change this object.
		data = inData;
		timeStamp = inTimeStamp;
	}
	
	// data
	public void setData( byte[] inData ) {
	    data = inData;
	}
	public byte[] getData() {
	    return data;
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
	    data = inContext.serialize( "a", data );
	    timeStamp = inContext.serialize( "b", timeStamp );
	}

}
