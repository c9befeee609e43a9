/*
 * Receives the server's responses to personal-alarm requests, with one handle overload for each
 * response type, OK or exception. Pre-alarm, alarm and alarm-reset results are forwarded to the
 * alarming engine of the Portal type. Each handler fetches that engine from AlarmingEngineFactory
 * on every call and casts it to IAlarmingResult. A not-authorized response also broadcasts the
 * intent that stops the alarm facade. A successful registration may trigger retrieval of device
 * tasks through PersonalAlarmingController. Every other response is only logged.
 */
package et.cqnl.mobile.alarm;

import android.content.Intent;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.engines.AlarmingEngineFactory;
import et.cqnl.mobile.alarm.engines.IAlarming;
import et.cqnl.mobile.alarm.engines.IAlarmingResult;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messages.personalalarm.RequiredActionType;
import et.cqnl.mobile.messages.personalalarm.toserver.ActiveOperatingModeMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.AlarmMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.AlarmResetMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.BatteryStatusMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.BeaconsMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.CellTowersMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationEndedMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationStartedMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.GetGpsSatelliteDataMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.IServerHandler;
import et.cqnl.mobile.messages.personalalarm.toserver.LocationMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.LoggingChunkMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.PreAlarmMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.RegisterMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.RegisterPushDeviceMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.SmartRemoteMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.StatusMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.UnRegisterMessage;

import org.apache.cordova.LOG;

public class PersonalAlarmingServerHandler implements IServerHandler {
	
	/**
	 * Log tag shared by every handler in this class; it is static but not final.
	 */
	private static String TAG = "PersonalAlarmingServerHandler";
	
	
	@Override
	public void handle(AbstractNotAuthorizedResponseBase message) {
		LOG.d(TAG, "Not authorized response received");

		// The cast throws a ClassCastException if the Portal engine does not implement
		// IAlarmingResult; the same lookup and cast are repeated in each alarm-related handler
		// below.
		IAlarmingResult alarmingEngine = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		alarmingEngine.notAuthorized();
		// stop the alarm facade.
		android.content.Context context = RuntimeController.getInstance().getApplicationContext();
		// The engine is told first, then a broadcast with the alarm service's stop action goes out
		// through the application context, so whatever receives that action can shut down the
		// alarm facade.
		Intent stopIntent= new Intent(AlarmingService.STOP_ALARMFACADE_INTENT);
		context.sendBroadcast(stopIntent);
	}
		
	
	/*
	 * PREALARM
	 */
	
	@Override
	public void handle(PreAlarmMessage.OKResponse message) {
		LOG.d(TAG, "PreAlarm Ok response received");
		
		// The server has confirmed the prealarm. 
		IAlarmingResult alarmingResult = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		alarmingResult.preAlarmConfirmed();
	}
	
	@Override
	public void handle(PreAlarmMessage.ExceptionResponse message) {
		LOG.d(TAG, "PreAlarm Exception response received");
		
		IAlarmingResult alarmingEngine = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		// A server exception for the pre-alarm is reported to the engine as not confirmed; nothing
		// is resent from here.
		alarmingEngine.preAlarmNotConfirmed();
	}
	
	
	/*
	 * ALARM
	 */
	
	@Override
	public void handle(AlarmMessage.OKResponse message) {
		LOG.d(TAG, String.format("Alarm Ok response received. Accepted: %s", message.getAccepted()));
		
		IAlarmingResult alarmingResult = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		// Both outcomes arrive as an OK response, and getAccepted() decides between them. A false
		// value means the server refused the alarm, which is reported as rejected. That differs
		// from the exception response below, which reports the alarm as not confirmed.
		if (message.getAccepted()) {
			// The server has received the alarm
			alarmingResult.alarmConfirmed();
		} else {
			// The server has rejected the alarm
			alarmingResult.alarmRejected();
		}
	}
	
	@Override
	public void handle(AlarmMessage.ExceptionResponse message) {
		LOG.d(TAG, "Alarm Exception response received");
		
		// The alarm could not be confirmed
		IAlarmingResult alarmingEngine = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		alarmingEngine.alarmNotConfirmed();
	}
	
	
	
	/*
	 * ALARMRESET
	 */
	
	@Override
	public void handle(AlarmResetMessage.OKResponse message) {
		LOG.d(TAG, "AlarmReset Ok response received");
		
		IAlarmingResult alarmingEngine = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		// Tells the engine that the server accepted the reset.
		alarmingEngine.alarmResetConfirmed();
	}
	
	@Override
	public void handle(AlarmResetMessage.ExceptionResponse message) {
		LOG.d(TAG, "AlarmReset Exception response received");
		
		IAlarmingResult alarmingEngine = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		// A failed reset is only passed on to the engine as not confirmed; this handler does not
		// retry it.
		alarmingEngine.alarmResetNotConfirmed();
	}
	
	
	/*
	 * REGISTER MESSAGE
	 */
	
	@Override
	public void handle(RegisterMessage.OKResponse message) {
		LOG.d(TAG, "RegisterMessage OKResponse response received");
		
		// The required action string is converted to a RequiredActionType; only GETTASKS leads to
		// any work in handleRequiredAction, and every other value is ignored.
		this.handleRequiredAction( RequiredActionType.fromString( message.getRequiredAction() ) );
	}
	
	@Override
	public void handle(RegisterMessage.ExceptionResponse message) {
		// A failed registration is only logged; no engine call, retry or broadcast follows.
		LOG.d(TAG, "RegisterMessage Exception response received");
	}
	

	/*
	 * STATUS MESSAGE
	 */
	
	
	@Override
	public void handle(StatusMessage.OKResponse message) {
		// From here on, each response type (status, battery, logging chunk, location, satellite
		// data, unregister, conversation, beacons, push registration, cell towers, operating mode,
		// smart remote) only writes a debug line for either outcome and changes no state.
		LOG.d(TAG, "StatusMessage OKResponse response received");
	}
	
	@Override
	public void handle(StatusMessage.ExceptionResponse message) {
		LOG.d(TAG, "StatusMessage Exception response received");
	}


	/*
	 * BATTERY STATUS MESSAGE
	 */
	
	@Override
	public void handle(BatteryStatusMessage.OKResponse message) {
		LOG.d(TAG, "BatteryStatusMessage OKResponse response received");
	}
	
	@Override
	public void handle(BatteryStatusMessage.ExceptionResponse message) {
		LOG.d(TAG, "BatteryStatusMessage Exception response received");
	}

	
	/*
	 * LOGGING_CHUNK
	 */
	
	@Override
	public void handle(LoggingChunkMessage.OKResponse message) {
		LOG.d(TAG, "LoggingChunkMessage OKResponse response received");
	}
	
	@Override
	public void handle(LoggingChunkMessage.ExceptionResponse message) {
		LOG.d(TAG, "LoggingChunkMessage Exception response received");
	}
	
	
	/*
	 * LOCATION_MESSAGE
	 */
	
	@Override
	public void handle(LocationMessage.OKResponse message) {
			LOG.d(TAG, "LocationMessage OKResponse response received");
	}
	
	@Override
	public void handle(LocationMessage.ExceptionResponse message) {
			LOG.d(TAG, "LocationMessage Exception response received");
	}

	
	/*
	* GetGPSSatelliteData
		*/

	@Override
	public void handle(GetGpsSatelliteDataMessage.OKResponse message) {
		LOG.d(TAG, "GetGpsSateliteDataMessage Exception response received");
	}

	@Override
	public void handle(GetGpsSatelliteDataMessage.ExceptionResponse message) {
		LOG.d(TAG, "GetGpsSateliteDataMessage Exception response received");
	}

	/*
	 * 
	 * UNREGISTER MESSAGE
	 */
	@Override
	public void handle(UnRegisterMessage.OKResponse message) {
		LOG.d(TAG, "UnRegisterMessage OKResponse response received");
	}
	
	@Override
	public void handle(UnRegisterMessage.ExceptionResponse message) {
			LOG.d(TAG, "UnRegisterMessage Exception response received");
	}

    public void handle(ConversationStartedMessage.OKResponse message) {
        LOG.d(TAG, "ConversationStartedMessage OKResponse received");
    }

    public void handle(ConversationStartedMessage.ExceptionResponse message) {
        LOG.d(TAG, "ConversationStartedMessage Exception response received");
    }

    public void handle(ConversationEndedMessage.OKResponse message) {
        LOG.d(TAG, "ConversationEndedMessage OKResponse received");
    }

    public void handle(ConversationEndedMessage.ExceptionResponse message) {
        LOG.d(TAG, "ConversationEndedMessage Exception response received");
    }

    /*
      * 
      * BEACONS MESSAGE
      */
    
    public void handle(BeaconsMessage.OKResponse message) {
            LOG.d(TAG, "BeaconsMessage OKResponse received");
    }

    public void handle(BeaconsMessage.ExceptionResponse message) {
            LOG.d(TAG, "BeaconsMessage Exception response received");
    }

	public void handle(RegisterPushDeviceMessage.OKResponse message) {
		LOG.d(TAG, "RegisterPushDeviceMessage OKResponse received");
	}

	public void handle(RegisterPushDeviceMessage.ExceptionResponse message) {
		LOG.d(TAG, "RegisterPushDeviceMessage Exception response received");
	}

	/*
	* CELL TOWERS MESSAGE
	*/

	public void handle(CellTowersMessage.OKResponse message) {
		LOG.d(TAG, "CellTowersMessage OKResponse received");
	}

	public void handle(CellTowersMessage.ExceptionResponse message) {
		LOG.d(TAG, "CellTowersMessage Exception response received");
	}

	/*
	* ACTIVE OPERATING MODE MESSAGE
	*/
	public void handle(ActiveOperatingModeMessage.OKResponse message) {
		LOG.d(TAG, "ActiveOperatingModeMessage OKResponse received");
	}

	public void handle(ActiveOperatingModeMessage.ExceptionResponse message) {
		LOG.d(TAG, "ActiveOperatingModeMessage Exception response received");
	}

	/*
	* SMART REMOTE MESSAGE
	*/
	public void handle(SmartRemoteMessage.OKResponse message) {
		LOG.d(TAG, "SmartRemoteMessage OKResponse received");
	}

	public void handle(SmartRemoteMessage.ExceptionResponse message) {
		LOG.d(TAG, "SmartRemoteMessage Exception response received");
	}

	/*
	 * 
	* HELPERS
	*/

	private void handleRequiredAction(RequiredActionType action) {
		// 1: retrieve the device tasks
		if (action.value() == RequiredActionType.GETTASKS) {
			// The task fetch goes through the controller singleton, so this handler keeps no state
			// of its own for it.
			PersonalAlarmingController.getInstance().retrieveDeviceTasks();
		}
	}
}
