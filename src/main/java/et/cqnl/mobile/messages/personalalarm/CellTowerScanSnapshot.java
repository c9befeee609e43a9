/*
 * Records one scan of mobile cells: country and network codes, radio type, carrier name, the list
 * of observed CellTower objects and a time stamp. The constructor turns the RadioType into its
 * text form, while the setters and getters work on the stored values directly. serializeParameters
 * passes each field under keys "a" to "f", replaces each with the context's result, and uses
 * CellTowerMessageObjectFactory for list elements.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

import java.util.Date;
import java.util.Vector;

public class CellTowerScanSnapshot extends MessageObject {

	// @TSField("a") Int
    private int mobileCountryCode = 0;

    // @TSField("b") Int
    private int mobileNetworkCode = 0;
    
    // @TSField("c") String: One of `RadioType.toString()` values
    private String radioType = "";
    
    // @TSField("d") String
    private String carrier = "";
    
    // @TSField("e") Array<MessageObject>: List of `CellTower`
    private Vector cellTower = new Vector();
    
    // @TSField("f") Date
    private Date timeStamp = new Date();

    /**
     * Codes start at 0, strings empty and the list empty; timeStamp holds the moment of
     * construction, since new Date() reads the current time.
     */
    public CellTowerScanSnapshot() {
    }

    public CellTowerScanSnapshot( int inMobileCountryCode, int inMobileNetworkCode,
        RadioType inRadioType, String inCarrier, Vector inCellTower, Date inTimeStamp ) {
        mobileCountryCode = inMobileCountryCode;
        mobileNetworkCode = inMobileNetworkCode;
        // Stored as RadioType's text; a null inRadioType throws NullPointerException.
        radioType = inRadioType.toString();
        carrier = inCarrier;
        // The Vector and the Date are kept by reference, not copied.
        cellTower = inCellTower;
        timeStamp = inTimeStamp;
    }

    // mobileCountryCode
    public void setMobileCountryCode( int inMobileCountryCode ) {
        mobileCountryCode = inMobileCountryCode;
    }
    public int getMobileCountryCode() {
        return mobileCountryCode;
    }
    
    // mobileNetworkCode
    public void setMobileNetworkCode( int inMobileNetworkCode ) {
        mobileNetworkCode = inMobileNetworkCode;
    }
    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    // radioType
    public void setRadioType( String inRadioType ) {
        // No check that the string is one of the RadioType values.
        radioType = inRadioType;
    }
    public String getRadioType() {
        return radioType;
    }
    
    // carrier
    public void setCarrier( String inCarrier ) {
        carrier = inCarrier;
    }
    public String getCarrier() {
        return carrier;
    }

    // cellTower
    public void setCellTower( Vector inCellTower ) {
        cellTower = inCellTower;
    }
    public Vector getCellTower() {
        return cellTower;
    }

    // timeStamp
    public void setTimeStamp( Date inTimeStamp ) {
        timeStamp = inTimeStamp;
    }
    /**
     * Returns the stored Date itself, so calling its setters changes this snapshot.
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    // Serialize fields:

    protected void serializeParameters( ISerializingBaseContext inContext ) {
        mobileCountryCode = inContext.serialize( "a", mobileCountryCode );
        mobileNetworkCode = inContext.serialize( "b", mobileNetworkCode );
        radioType = inContext.serialize( "c", radioType );
        carrier = inContext.serialize( "d", carrier );
        // The factory supplies an empty CellTower for each element the context creates.
        cellTower = inContext.serialize( "e", cellTower,
            new CellTowerMessageObjectFactory() );
        timeStamp = inContext.serialize( "f", timeStamp );
    }

}
