/*
 * Holds one personal-alarm configuration for a client: text fields, on/off flags for app sound,
 * vibration, app visual and peripheral visual signals and continuous location tracking, plus four
 * lists of nested message objects. Values arrive through the full constructor or the setters and
 * are read back with the getters. serializeParameters passes every field to an
 * ISerializingBaseContext under a one-letter key and stores back whatever the context returns. The
 * two enum-backed fields are kept as strings: the constructor converts AlarmReason and
 * Cq5OperatingMode with toString, while the setters take raw strings. List elements are created by
 * the matching factory classes.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

import java.util.Vector;

/**
 * The one-letter tag above each field is the key serializeParameters passes for it, so a tag and
 * its call must be changed together.
 */
public class CQ5Configuration extends MessageObject {

	// @TSField("a") String
	private String clientName = "";
	
	// @TSField("b") String: One of AlarmReason`s toString() output
	private String alarmReason = "";
	
	// @TSField("c") Boolean
	private boolean mobileAppSound = false;
	
	// @TSField("d") Boolean
	private boolean mobileAppVibration = false;
	
	// @TSField("e") Boolean
	private boolean mobileAppVisual = false;
	
	// @TSField("f") Boolean
	private boolean peripheralVisual = false;
	
	// @TSField("g") Boolean
	private boolean continuousLocationTracking = false;
	
	// @TSField("h") String: One of Cq5OperatingMode`s toString() output
	private String operatingMode = "";
	
	// @TSField("i") String
	private String platformSmsNumber = "";

	// @TSField("n") String
	private String smartRemoteIdentifier = "";

    // @TSField("j") Array<MessageObject>: List of Setting
	private Vector settings = new Vector();
	
	// @TSField("k") Array<MessageObject>: List of Contact
	private Vector contacts = new Vector();
	
	// @TSField("l") Array<MessageObject>: List of Coordinate
	private Vector fence = new Vector();
	
	// @TSField("m") Array<MessageObject>: List of SafeBeacon
	private Vector safeBeacons = new Vector();

    /**
     * Leaves every field at its default of empty strings, false flags and new empty Vectors;
     * CQ5ConfigurationMessageObjectFactory builds instances this way.
     */
    public CQ5Configuration() {
    }
    
	public CQ5Configuration( String inClientName, AlarmReason inAlarmReason, boolean inMobileAppSound, boolean inMobileAppVibration, boolean inMobileAppVisual, boolean inPeripheralVisual, boolean inContinuousLocationTracking, Cq5OperatingMode inOperatingMode, String inPlatformSmsNumber, String inSmartRemoteIdentifier, Vector inSettings, Vector inContacts, Vector inFence, Vector inSafeBeacons ) {
        clientName = inClientName;
        // Stores the enum's text form, not the enum itself; a null inAlarmReason throws
        // NullPointerException here.
        alarmReason = inAlarmReason.toString();
        mobileAppSound = inMobileAppSound;
        mobileAppVibration = inMobileAppVibration;
        mobileAppVisual = inMobileAppVisual;
        peripheralVisual = inPeripheralVisual;
        continuousLocationTracking = inContinuousLocationTracking;
        // For example, new Cq5OperatingMode(Cq5OperatingMode.ECO) is stored as "Eco"; a null mode
        // throws NullPointerException.
        operatingMode = inOperatingMode.toString();
        platformSmsNumber = inPlatformSmsNumber;
        smartRemoteIdentifier = inSmartRemoteIdentifier;
        // The four Vectors are kept by reference, not copied, so the caller's later changes to
        // them show up in this object and in what serializeParameters sees.
        settings = inSettings;
        contacts = inContacts;
        fence = inFence;
        safeBeacons = inSafeBeacons;
    }

	// clientName
    public void setClientName( String inClientName ) {
        clientName = inClientName;
    }
    public String getClientName() {
        return clientName;
    }
    
    // alarmReason
    public void setAlarmReason( String inAlarmReason ) {
        // Takes the string as given, with no check against AlarmReason values, unlike the
        // constructor, which can only store an enum's toString output.
        alarmReason = inAlarmReason;
    }
    public String getAlarmReason() {
        return alarmReason;
    }
    
    // mobileAppSound
    public void setMobileAppSound( boolean inMobileAppSound ) {
        mobileAppSound = inMobileAppSound;
    }
    public boolean getMobileAppSound() {
        return mobileAppSound;
    }

    // mobileAppVibration
    public void setMobileAppVibration( boolean inMobileAppVibration ) {
        mobileAppVibration = inMobileAppVibration;
    }
    public boolean getMobileAppVibration() {
        return mobileAppVibration;
    }
    
    // mobileAppVisual
    public void setMobileAppVisual( boolean inMobileAppVisual ) {
        mobileAppVisual = inMobileAppVisual;
    }
    public boolean getMobileAppVisual() {
        return mobileAppVisual;
    }

    // peripheralVisual
    public void setPeripheralVisual( boolean inPeripheralVisual ) {
        peripheralVisual = inPeripheralVisual;
    }
    public boolean getPeripheralVisual() {
        return peripheralVisual;
    }
    
    // continuousLocationTracking
    public void setContinuousLocationTracking( boolean inContinuousLocationTracking ) {
        continuousLocationTracking = inContinuousLocationTracking;
    }
    public boolean getContinuousLocationTracking() {
        return continuousLocationTracking;
    }

    // operatingMode
    public void setOperatingMode( String inOperatingMode ) {
        // Accepts any string, but Cq5OperatingMode.fromString reads back only "Normal", "Eco" or
        // "Dynamic" in any letter case and throws IllegalArgumentException for anything else.
        operatingMode = inOperatingMode;
    }
    public String getOperatingMode() {
        return operatingMode;
    }
    
    // platformSmsNumber
    public void setPlatformSmsNumber( String inPlatformSmsNumber ) {
        platformSmsNumber = inPlatformSmsNumber;
    }
    public String getPlatformSmsNumber() {
        return platformSmsNumber;
    }

    public void setSmartRemoteIdentifier( String inSmartRemoteIdentifier ) {
        smartRemoteIdentifier = inSmartRemoteIdentifier;
    }
    public String getSmartRemoteIdentifier() {
        return smartRemoteIdentifier;
    }

    // settings
    public void setSettings( Vector inSettings ) {
        settings = inSettings;
    }
    public Vector getSettings() {
        // Returns the stored Vector itself, so adding or removing elements changes this
        // configuration directly.
        return settings;
    }
    
    // contacts
    public void setContacts( Vector inContacts ) {
        contacts = inContacts;
    }
    public Vector getContacts() {
        return contacts;
    }

    // fence
    public void setFence( Vector inFence ) {
        fence = inFence;
    }
    public Vector getFence() {
        return fence;
    }

    // safeBeacons
    public void setSafeBeacons( Vector inSafeBeacons ) {
        safeBeacons = inSafeBeacons;
    }
    public Vector getSafeBeacons() {
        return safeBeacons;
    }
    
    // Serialize fields:

    protected void serializeParameters( ISerializingBaseContext inContext ) {
        // Each call hands the current value and its key to the context and assigns the result back
        // to the field, so the same method can fill the object from the context as well as expose
        // it.
        clientName = inContext.serialize( "a", clientName );
        alarmReason = inContext.serialize( "b", alarmReason );
        mobileAppSound = inContext.serialize( "c", mobileAppSound );
        mobileAppVibration = inContext.serialize( "d", mobileAppVibration );
        mobileAppVisual = inContext.serialize( "e", mobileAppVisual );
        peripheralVisual = inContext.serialize( "f", peripheralVisual );
        continuousLocationTracking = inContext.serialize( "g", continuousLocationTracking );
        operatingMode = inContext.serialize( "h", operatingMode );
        platformSmsNumber = inContext.serialize( "i", platformSmsNumber );
        // Key "n" is used right after "i", while "j" to "m" follow it, so the key letters do not
        // follow the order of the calls.
        smartRemoteIdentifier = inContext.serialize( "n", smartRemoteIdentifier );
        // For a list field the context also gets a factory that yields a fresh empty Setting for
        // each element it creates; contacts, fence coordinates and safe beacons use their own
        // factories the same way.
        settings = inContext.serialize( "j", settings,
            new SettingMessageObjectFactory() );
        contacts = inContext.serialize( "k", contacts,
            new ContactMessageObjectFactory() );
        fence = inContext.serialize( "l", fence,
            new CoordinateMessageObjectFactory() );
        safeBeacons = inContext.serialize( "m", safeBeacons,
            new SafeBeaconMessageObjectFactory() );
    }

}
