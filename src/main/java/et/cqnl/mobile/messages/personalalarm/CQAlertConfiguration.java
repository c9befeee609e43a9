/*
 * Carries an alert configuration for one client: name and phone number, an alarm reason with its
 * translated text, flags for app sound, vibration and visual signals, peripheral visual, reset on
 * call disconnect and continuous location tracking, plus lists of settings and contacts. Fields
 * are set through the full constructor or individual setters and read back with getters.
 * serializeParameters moves every field through an ISerializingBaseContext under a one-letter key
 * and keeps what the context returns. Factories supply the Setting and Contact elements of the two
 * lists. The alarm reason is stored as text and is converted from AlarmReason only in the
 * constructor.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

import java.util.Vector;

public class CQAlertConfiguration extends MessageObject {

    // Fields to be set by external code:
	
	// @TSField("a") String
	private String clientName = "";
	
	// @TSField("b") String
	private String clientPhoneNumber = "";
	
	// @TSField("c") String: See `AlarmReason.toString()`
	private String alarmReason = "";
	
	// @TSField("d") String
	private String alarmReasonTranslation = "";
	
	// @TSField("e") Boolean
	private boolean mobileAppSound = false;
	
	// @TSField("f") Boolean
	private boolean mobileAppVibration = false;
	
	// @TSField("g") Boolean
	private boolean mobileAppVisual = false;
	
	// @TSField("h") Boolean
	private boolean peripheralVisual = false;
	
	// @TSField("i") Boolean
	private boolean resetOnCallDisconnect = false;
	
	// @TSField("j") Boolean
	private boolean continuousLocationTracking = false;
	
	// @TSField("k") Array<MessageObject>: List of Setting
	private Vector settings = new Vector();
	
	// @TSField("l") Array<MessageObject>: List of Contact
	private Vector contacts = new Vector();

    /**
     * Leaves empty strings, false flags and empty Vectors;
     * CQAlertConfigurationMessageObjectFactory creates instances through it.
     */
    public CQAlertConfiguration() {
    }
    
	public CQAlertConfiguration(
			String inClientName, 
			String inClientPhoneNumber, 
			AlarmReason inAlarmReason,
			String inAlarmReasonTranslation,
			boolean inMobileAppSound,
			boolean inMobileAppVibration,
			boolean inMobileAppVisual,
			boolean inPeripheralVisual,
			boolean inResetOnCallDisconnect,
			boolean inContinuousLocationTracking,
			Vector inSettings,
			Vector inContacts 
    ) {
        clientName = inClientName;
        clientPhoneNumber = inClientPhoneNumber;
        // Only the reason is converted from an enum, and a null inAlarmReason throws
        // NullPointerException; the translation next to it is free text, and nothing here checks
        // that it fits the reason.
        alarmReason = inAlarmReason.toString();
        alarmReasonTranslation = inAlarmReasonTranslation;
        mobileAppSound = inMobileAppSound;
        mobileAppVibration = inMobileAppVibration;
        mobileAppVisual = inMobileAppVisual;
        peripheralVisual = inPeripheralVisual;
        resetOnCallDisconnect = inResetOnCallDisconnect;
        continuousLocationTracking = inContinuousLocationTracking;
        // Vectors are stored by reference, so the caller's later edits to them change this
        // configuration.
        settings = inSettings;
        contacts = inContacts;
    }

    // clientName
    public void setClientName( String inClientName ) {
        clientName = inClientName;
    }
    public String getClientName() {
        return clientName;
    }

    // clientPhoneNumber
    public void setClientPhoneNumber( String inClientPhoneNumber ) {
        clientPhoneNumber = inClientPhoneNumber;
    }
    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }
    
    // alarmReason
    public void setAlarmReason( String inAlarmReason ) {
        // Any string is accepted, including ones no AlarmReason produces, and
        // alarmReasonTranslation is left as it was.
        alarmReason = inAlarmReason;
    }
    public String getAlarmReason() {
        return alarmReason;
    }
    
    // alarmReasonTranslation
    public void setAlarmReasonTranslation( String inAlarmReasonTranslation ) {
        alarmReasonTranslation = inAlarmReasonTranslation;
    }
    public String getAlarmReasonTranslation() {
        return alarmReasonTranslation;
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
    
    // resetOnCallDisconnect
    public void setResetOnCallDisconnect( boolean inResetOnCallDisconnect ) {
        resetOnCallDisconnect = inResetOnCallDisconnect;
    }
    public boolean getResetOnCallDisconnect() {
        return resetOnCallDisconnect;
    }
    
    // continuousLocationTracking
    public void setContinuousLocationTracking( boolean inContinuousLocationTracking ) {
        continuousLocationTracking = inContinuousLocationTracking;
    }
    public boolean getContinuousLocationTracking() {
        return continuousLocationTracking;
    }

    // settings
    public void setSettings( Vector inSettings ) {
        settings = inSettings;
    }
    public Vector getSettings() {
        // Returns the live Vector; changing it changes what serializeParameters passes to the
        // context.
        return settings;
    }
    
    // contacts
    public void setContacts( Vector inContacts ) {
        contacts = inContacts;
    }
    public Vector getContacts() {
        return contacts;
    }
    
    // Serialize fields:

    protected void serializeParameters( ISerializingBaseContext inContext ) {
        // Each field is passed with its key and replaced by the context's return value. Keys are
        // local to this class, so "k" here is the settings list, while in CQ5Configuration "k" is
        // contacts.
        clientName = inContext.serialize( "a", clientName );
        clientPhoneNumber = inContext.serialize( "b", clientPhoneNumber );
        alarmReason = inContext.serialize( "c", alarmReason );
        alarmReasonTranslation = inContext.serialize( "d", alarmReasonTranslation );
        mobileAppSound = inContext.serialize( "e", mobileAppSound );
        mobileAppVibration = inContext.serialize( "f", mobileAppVibration );
        mobileAppVisual = inContext.serialize( "g", mobileAppVisual );
        peripheralVisual = inContext.serialize( "h", peripheralVisual );
        resetOnCallDisconnect = inContext.serialize( "i", resetOnCallDisconnect );
        continuousLocationTracking = inContext.serialize( "j", continuousLocationTracking );
        // The factory lets the context create an empty Setting for each list element; contacts use
        // ContactMessageObjectFactory the same way.
        settings = inContext.serialize( "k", settings,
            new SettingMessageObjectFactory() );
        contacts = inContext.serialize( "l", contacts,
            new ContactMessageObjectFactory() );
    }

}
