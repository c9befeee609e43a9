/*
 * Keeps one process-wide HTTP session to the personal alarm platform and sends device messages
 * over it. configure builds the session and registers a callback on it, and it must run before
 * clear, retrieveDeviceTasks or any send method, because they all use the session field directly.
 * Every send goes through sendMessage, which connects, writes and disconnects using retry counts
 * and timeouts read fresh from the alarm configuration. SessionCallback processes task messages
 * that arrive on the session, writes back each response and then asks for the next task, so
 * pending tasks are fetched one at a time. destroy drops the session, after which configure is
 * needed again.
 */
package et.cqnl.mobile.alarm;

import android.provider.Settings;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.configuration.cq.LocationStatus;
import et.cqnl.mobile.configuration.cq.PeripheralConfiguration;
import et.cqnl.mobile.configuration.cq.StatisticConfiguration;
import et.cqnl.mobile.connectivity.DataInterpreter;
import et.cqnl.mobile.connectivity.LogListener;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.MessageData;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;
import et.cqnl.mobile.connectivity.SessionListener;
import et.cqnl.mobile.connectivity.http.URLHostAddress;
import et.cqnl.mobile.messages.personalalarm.AdditionalInfoElement;
import et.cqnl.mobile.messages.personalalarm.DeviceStatusType;
import et.cqnl.mobile.messages.personalalarm.StatusElement;

import java.util.Date;
import java.util.Vector;

import org.apache.cordova.device.Device;

public class PersonalAlarmingController
{
        private static final String TAG = "PersonalAlarmingController";
        
        /**
         * Eagerly created singleton. The private constructor leaves every field empty until
         * configure runs.
         */
        private static PersonalAlarmingController instance = new PersonalAlarmingController();
        
        /**
         * Kept so that the same listener object stays registered on the session it was created
         * for.
         */
        private SessionCallback sessionCallback = null;
		/**
		 * Shared with SessionCallback, which uses it to decode incoming tasks and to encode their
		 * responses.
		 */
		private DataInterpreter interpreter = null;
		private MessageDataFactory messageDataFactory = null;
		
		private Session session = null;
		/**
		 * SessionCallback sets this to true whenever a write fails. Nothing in this class resets
		 * it, so callers read it and clear it through the setter.
		 */
		private boolean writeFailureOccurred = false;
		
		public static PersonalAlarmingController getInstance()
        {
                return instance;
        }
        
        private PersonalAlarmingController()
        {
        	
        }
        
        public boolean getWriteFailureOccurred(){
        	return writeFailureOccurred;
        }
        
        public void setWriteFailureOccurred(boolean writeFailureOccurred){
        	this.writeFailureOccurred = writeFailureOccurred;
        }
        
        /**
         * Returns false when there is no session (before configure or after destroy), otherwise
         * whatever the session reports, boxed as a Boolean.
         */
        public Boolean getSessionUsesConnect()
        {
            if (session == null)
            {
                return false;
            }
            else
            {
                return session.usesConnect();
            }
        }

		
		/**
		 * Each call replaces the interpreter, factory and session. The session address is the
		 * given base plus query parameters: base "h" with protocol version V and device id D
		 * becomes "h?protocolVersion=V&uuid=D". Two listeners are registered: the callback that
		 * handles write results and incoming tasks, and a log listener that forwards session
		 * logging.
		 */
		public void configure(String httpAddress)
		{
			//Creating a broker
			String deviceId = getDeviceId();
			MessageBroker broker = MessageBroker.get(new MessageBroker.Protocol(MessageBroker.Protocol.HTTP_JSE));
			
			// Creating interpreter
			interpreter = new HttpDataInterpreter();
			messageDataFactory = new PersonalAlarmingMessageDataFactory(interpreter);
					           
            // Creating the session.First messageDataFactory is needed for retrieving the message protocol version
            session = broker.getSession(new URLHostAddress(httpAddress + 
    			"?protocolVersion=" + messageDataFactory.getMessageProtocolVersion() + "&uuid=" + deviceId), messageDataFactory);
            
       		// Sessioncallback
            sessionCallback = new SessionCallback();
            session.registerListener(sessionCallback);
            session.registerListener(new PollLoopLogListener());
            
		}
		
		/**
		 * Requires a configured session and throws a NullPointerException if called before
		 * configure or after destroy.
		 */
		public void clear()
		{
			RuntimeController.getInstance().debugLog(TAG, "Clearing session");
			session.clear();	
		}
		
        
        /**
         * This controller asks the platform for pending device tasks by writing a null message, so
         * the check looks for a null write that is already queued. SessionCallback calls this
         * method again after every answered task, and the check keeps that loop from piling up
         * several poll requests.
         */
        public void retrieveDeviceTasks()
        {
        	// Only retrieve device task when there's no retrieveDeviceTasks request present on the session.
        	if (session.containsWriteRequest(null) == false){
        		RuntimeController.getInstance().debugLog(TAG, "Retrieving device tasks");
        		sendMessage(null);
        	}
        	else
        	{
        		RuntimeController.getInstance().debugLog(TAG, "Skipping retrieve device tasks because there already is such a request active");
        	}
        }
        
        /**
         * Reports a call start to the platform. The device id is looked up on every call rather
         * than cached.
         */
        public void sendConversationStarted(String conversationId, String callerNumber, String alarmId, Date startTime)
        {
        	String deviceID = this.getDeviceId();
        	MessageData messageData = this.session.getFactory().createConversationStartedMessage(deviceID, conversationId, callerNumber, alarmId, startTime);
            sendMessage(messageData);
		}
        
        /**
         * Same pattern as sendConversationStarted, with the end time added.
         */
        public void sendConversationEnded(String conversationId, String callerNumber, String alarmId, Date startTime, Date endTime)
        {
        	String deviceID = this.getDeviceId();
        	MessageData messageData = this.session.getFactory().createConversationEndedMessage(deviceID, conversationId, callerNumber, alarmId, startTime,  endTime);
            sendMessage(messageData);
		}
        
		/**
		 * The registration carries the app version, the current alarm configuration hash, the
		 * paired peripheral's identifiers from the peripheral configuration, and the statistics
		 * and device details collected by getAdditionalInfo.
		 */
		public void register()
		{
			AlarmConfiguration cqConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
			PeripheralConfiguration cq1Config = (PeripheralConfiguration)Configuration.get(ConfigurationComponent.PERIPHERAL);  			
			RuntimeController.getInstance().infoLog(TAG, "registering device");
			String deviceID = getDeviceId();
			String applicationVersion = RuntimeController.getInstance().getApplicationVersion();
			
			String cqAlertConfigurationVersion = cqConfig.getConfigHash();
			String cq1PnsnNumber = cq1Config.getBluetoothPnsnNumber();
			String cq1BluetoothAddress = cq1Config.getBluetoothAddress();
			
			MessageData messageData = session.getFactory().createRegisterMessage(deviceID, applicationVersion, cqAlertConfigurationVersion,
					cq1PnsnNumber, cq1BluetoothAddress, getAdditionalInfo());
			// The qualified call resolves to this instance's sendMessage, exactly as an
			// unqualified call would.
			PersonalAlarmingController.this.sendMessage(messageData);  			

		}
		
		/**
		 * Builds a list of status elements and sends them in one status message. Each element has
		 * a type of OK, WARNING or ERROR and a fault reason that is empty when the type is OK. The
		 * phone battery and location elements are always included; the peripheral elements are
		 * added only when data says the peripheral is paired.
		 */
		public void sendStatus(SendStatusData data){
			
			Vector statusVector = new Vector();
			AlarmConfiguration cqConfig = (AlarmConfiguration)AlarmConfiguration.get(ConfigurationComponent.ALARM);
			
			// CQAlert Battery status element (status types: 1 = healthy, 3 = low, 4 = nearly empty / error)
			int cqStatusType = DeviceStatusType.OK;
			// Nearly empty is checked first, so it wins when both thresholds match, and a level
			// equal to a threshold counts as falling under it. With nearly empty 10 and low 20:
			// level 10 gives ERROR, 15 gives WARNING and 21 gives OK.
			if (data.batteryLevel <= cqConfig.getCqAlertBatteryNearlyEmptyPercentage()){
				cqStatusType = DeviceStatusType.ERROR;
			}
			else if (data.batteryLevel <= cqConfig.getCqAlertBatteryLowLevelPercentage()){
				cqStatusType = DeviceStatusType.WARNING;
			}
			
			// The level is sent as a whole percentage, e.g. "15%". A fault reason is attached
			// only when the type is not OK.
			StatusElement cqStatusElement = new StatusElement("CqAlert", "CqAlertStatus.BatteryLevel", data.batteryLevel + "%", 
					new DeviceStatusType(cqStatusType), cqStatusType != DeviceStatusType.OK ? "CqAlertStatus.LowBattery" : "");
			statusVector.add(cqStatusElement);
				
			// Location status
			if (data.locationStatus == LocationStatus.Off){
				cqStatusType = DeviceStatusType.ERROR;
				statusVector.add(new StatusElement("CqAlert", "CqAlertStatus.LocationStatus", "",  new DeviceStatusType(cqStatusType), "CqAlertStatus.LocationOff"));
			}
			else if (data.locationStatus == LocationStatus.LowAccuracy){
				cqStatusType = DeviceStatusType.WARNING;
				statusVector.add(new StatusElement("CqAlert", "CqAlertStatus.LocationStatus", "",  new DeviceStatusType(cqStatusType), "CqAlertStatus.LocationLowAccuracy"));
			}
			else{
				cqStatusType = DeviceStatusType.OK;
				statusVector.add(new StatusElement("CqAlert", "CqAlertStatus.LocationStatus", "",  new DeviceStatusType(cqStatusType), ""));
			}
				
			// CQ1 Status element
			if (data.isCq1Paired){
				// A connected peripheral gets two elements: connection OK and its battery level. A
				// disconnected one gets a single ERROR connection element and no battery entry.
				if (data.isCq1Connected){
					// Connection status
					cqStatusType = DeviceStatusType.OK;
					statusVector.add(new StatusElement("CqAlert", "CqAlertStatus.Cq1Connection", "", new DeviceStatusType(cqStatusType), ""));
					
					// CQ1 Battery status element
					cqStatusType = DeviceStatusType.OK;
					// Same threshold rule as the phone battery, using the peripheral's own
					// percentages from the configuration.
					if (data.cq1BatteryLevel <= cqConfig.getCq1BatteryNearlyEmptyPercentage()){
						cqStatusType = DeviceStatusType.ERROR;
					}
					else if (data.cq1BatteryLevel <= cqConfig.getCq1BatteryLowLevelPercentage()){
						cqStatusType = DeviceStatusType.WARNING;
					}
										
					StatusElement cq1StatusElement = new StatusElement("CqAlert", "CqAlertStatus.Cq1BatteryLevel", data.cq1BatteryLevel + "%", 
							new DeviceStatusType(cqStatusType), cqStatusType != DeviceStatusType.OK ? "CqAlertStatus.LowBattery" : "");
					statusVector.add(cq1StatusElement);
					
				}
				else{
					// Connection status
					cqStatusType = DeviceStatusType.ERROR;
					String faultReason;
					// The reason separates a peripheral that is disconnected while Bluetooth is on
					// from the case where Bluetooth itself is off.
					if (data.bluetoothOn){
						faultReason  = "CqAlertStatus.Cq1Disconnected";
					}
					else{
						faultReason = "CqAlertStatus.BluetoothOff";
					}
					
					StatusElement cq1StatusElement = new StatusElement("CqAlert", "CqAlertStatus.Cq1Connection", "", new DeviceStatusType(cqStatusType), faultReason);
					statusVector.add(cq1StatusElement);
					
				}
							
					
			}
			MessageData messageData = session.getFactory().createStatusMessage(getDeviceId(), statusVector);
			sendMessage(messageData);
		}
		
		/**
		 * With no session this only logs. Afterwards getSessionUsesConnect returns false, and
		 * every other method needs a new configure.
		 */
		public void destroy()
		{
			RuntimeController.getInstance().debugLog(TAG, "destroy called");
			if (session != null){
				session.destroy();
			}
			
			session = null;
		}
		
		/**
		 * Reads ANDROID_ID from the secure settings. The same value goes into the session address
		 * and into every outgoing message.
		 */
		private String getDeviceId()
        {
                // Retrieve the Android device id
                return Settings.Secure.getString(RuntimeController.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        /**
         * Wraps each write in its own connect and disconnect. The limits are read on every call,
         * so configuration changes take effect with the next message. A null messageData is the
         * task poll sent by retrieveDeviceTasks.
         */
        private void sendMessage(MessageData messageData)
        {
        	AlarmConfiguration cqAlertConfig = (AlarmConfiguration)AlarmConfiguration.get(ConfigurationComponent.ALARM);
        	int connectRetries = cqAlertConfig.getMaxNrConnectRetries();
			int connectTimeOut = cqAlertConfig.getConnectTimeoutMs();
			int writeRetries = cqAlertConfig.getMaxNrSendMsgRetries();
			int writeTimeOut = cqAlertConfig.getSendMsgTimeoutMs();
        	
        	session.connect(connectRetries, connectTimeOut);
        	session.write(messageData, writeRetries, writeTimeOut);
            session.disconnect();
        }
        
        /**
         * Collects name and value pairs: the statistics counters, a fixed app version code, device
         * details from the Cordova Device plugin, and the network and SIM operator details. Each
         * statistics getter must return a non-null object, because toString is called on every
         * result.
         */
        private Vector getAdditionalInfo(){
			
    		StatisticConfiguration statistics = (StatisticConfiguration)StatisticConfiguration.get(ConfigurationComponent.STATISTIC);
    		Device device = new Device();

        	Vector additionalInfo = new Vector();
        	
        	//statistics
        	additionalInfo.add(new AdditionalInfoElement("Percentage", statistics.getPercentage().toString()));
        	additionalInfo.add(new AdditionalInfoElement("CQ1ResetCounter", statistics.getCQ1ResetCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("PreAlarmCounter", statistics.getPreAlarmCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("AlarmResetCounter", statistics.getAlarmResetCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("AlarmCounter", statistics.getAlarmCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("AlarmToPlatformCounter", statistics.getAlarmToPlatformCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("AlarmViaSmsCounter", statistics.getAlarmViaSmsCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("AlarmNotDeliveredCounter", statistics.getAlarmNotDeliveredCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("CQ1ConnectCounter", statistics.getCQ1ConnectCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("CQ1DisconnectCounter", statistics.getCQ1DisconnectCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("PairStartCounter", statistics.getPairStartCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("PairFailedCounter", statistics.getPairFailedCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingPreAlarmCounter", statistics.getSendingPreAlarmCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingPreAlarmSendAlarmCounter", statistics.getSendingPreAlarmSendAlarmCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingPreAlarmSendResetCounter", statistics.getSendingPreAlarmSendResetCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingAlarmCounter", statistics.getSendingAlarmCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingAlarmSendResetCounter", statistics.getSendingAlarmSendResetCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingAlarmResetCounter", statistics.getSendingAlarmResetCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingAlarmResetSendPreAlarmCounter", statistics.getSendingAlarmResetSendPreAlarmCounter().toString()));
        	additionalInfo.add(new AdditionalInfoElement("SendingAlarmResetSendPreAlarmSendAlarmCounter", statistics.getSendingAlarmResetSendPreAlarmSendAlarmCounter().toString()));

        	//Versioning
        	additionalInfo.add(new AdditionalInfoElement("AppVersionCode", Integer.toString(1903121458)));

        	//Device
        	additionalInfo.add(new AdditionalInfoElement("DevicePlatform", device.getPlatform()));
        	additionalInfo.add(new AdditionalInfoElement("DeviceModel", device.getModel()));
        	additionalInfo.add(new AdditionalInfoElement("DeviceProductName", device.getProductName()));
        	additionalInfo.add(new AdditionalInfoElement("DeviceOSVersion", device.getOSVersion()));
        	additionalInfo.add(new AdditionalInfoElement("DeviceSDKVersion", device.getSDKVersion()));
        	
        	//Telephony
        	additionalInfo.add(new AdditionalInfoElement("TelephonyNetworkOperatorName", RuntimeController.getInstance().getNetworkOperatorName()));
        	additionalInfo.add(new AdditionalInfoElement("TelephonySimOperatorName", RuntimeController.getInstance().getSimOperatorName()));
        	additionalInfo.add(new AdditionalInfoElement("TelephonySimCountryISO", RuntimeController.getInstance().getSimCountryIso()));
        	
         	return additionalInfo;
		}
        
        /**
         * Listener that the session calls back on. It reaches the outer controller's interpreter
         * and failure flag, so it only works after configure has run.
         */
        private class SessionCallback implements SessionListener
        {
                /**
                 * Only WRITE_FAILED sets the flag. Other values leave it as it is, so one
                 * failure stays recorded until it is cleared externally.
                 */
                public void writeResult(Session session, WriteResult result)
                {
                        if (result.value() == WriteResult.WRITE_FAILED){
                                setWriteFailureOccurred(true); 
                        }
                }
                
                /**
                 * Decodes the task with the controller's interpreter; process also sets the
                 * message id that is returned at the end. A non-null response is written back on
                 * the same session with the configured limits, and then another poll is requested.
                 * Tasks are therefore fetched one after another for as long as each one produces a
                 * response.
                 */
                public String dataAvailable(Session session, MessageData messageData)
                        {
                    RuntimeController.getInstance().infoLog(TAG, "device task message received. Processing.");

                    MessageData response = messageData.process(interpreter);
                    if (response != null){
                    	AlarmConfiguration cqAlertConfig = (AlarmConfiguration)AlarmConfiguration.get(ConfigurationComponent.ALARM);
                    	int connectRetries = cqAlertConfig.getMaxNrConnectRetries();
            			int connectTimeOut = cqAlertConfig.getConnectTimeoutMs();
            			int writeRetries = cqAlertConfig.getMaxNrSendMsgRetries();
            			int writeTimeOut = cqAlertConfig.getSendMsgTimeoutMs();
                    	session.connect(connectRetries, connectTimeOut);
                        session.write(response, writeRetries, writeTimeOut);
                        session.disconnect();

                        // Retrieve next device task in order to empty the polling list
                        PersonalAlarmingController.getInstance().retrieveDeviceTasks();
                    }
                    return messageData.getId();
                }

				/**
				 * Connection state changes are ignored.
				 */
				@Override
				public void connectionStateChanged (Session session,	ConnectionStateResult result) {

				}
        }
        
        /**
         * Forwards session log output to the runtime log under its own tag, which hides the outer
         * TAG inside this class.
         */
        private class PollLoopLogListener implements LogListener
    	{
    		private static final String TAG = "Poll-loop session";
    		
    		public void error(String error)
    		{
    			RuntimeController.getInstance().errorLog(TAG, error);
    		}
    		
    		public void error(String error, Exception e)
    		{
    			RuntimeController.getInstance().errorLog(TAG, error, e);
    		}

    		public void info(String info)
    		{
    			RuntimeController.getInstance().infoLog(TAG, info);
    		}
    		
    		public void debug(String debug)
    		{
    			RuntimeController.getInstance().debugLog(TAG, debug);
    		}
    	}
}
