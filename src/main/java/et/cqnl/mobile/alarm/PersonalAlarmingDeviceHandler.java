/*
 * Handles messages the platform sends to the device; each handle method performs its side effects
 * and returns the matching OK response. A not-authorized answer notifies the portal alarming
 * engine and broadcasts the intent that stops the alarm service. A configure message writes its
 * basic fields into the alarm configuration and routes the remaining named settings to whichever
 * configurations hold that key. An alarm reset is rebroadcast with its id, and the other request
 * types are only acknowledged.
 */
package et.cqnl.mobile.alarm;

import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.engines.AlarmingEngineFactory;
import et.cqnl.mobile.alarm.engines.IAlarming;
import et.cqnl.mobile.alarm.engines.IAlarmingResult;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messages.personalalarm.CQAlertConfiguration;
import et.cqnl.mobile.messages.personalalarm.Setting;
import et.cqnl.mobile.messages.personalalarm.todevice.AlarmResetMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.ConfigureMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.GetLogMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.GetStatusMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.IDeviceHandler;
import et.cqnl.mobile.messages.personalalarm.todevice.UpdateSafeBeaconsMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.UpgradeMessage;
import et.cqnl.util.StringTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.LOG;

public class PersonalAlarmingDeviceHandler implements IDeviceHandler
{
	// - Private fields	--------------------------------------------------------------------------
	private static String TAG = "PersonalAlarmingDeviceHandler";
	
	// - Public methods	-----------------------------------------------------------------------------
	@Override
	public void handle(AbstractNotAuthorizedResponseBase responseBase)
	{
		LOG.d(TAG, "Not authorized response received");
		
		// Notify the portal alarming engine that the device is not authorized
		IAlarmingResult result = (IAlarmingResult)AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
		// The cast assumes that the engine returned for the portal type also implements
		// IAlarmingResult. Otherwise a ClassCastException is thrown here, before the stop
		// broadcast is sent.
		result.notAuthorized();
		
       	// Stop the service
       	RuntimeController.getInstance().getApplicationContext().sendBroadcast(new Intent(AlarmingService.STOP_ALARMFACADE_INTENT));
	}

	@Override
	public ConfigureMessage.OKResponse handle(ConfigureMessage message)
	{
    	LOG.d(TAG, "ConfigureMessage received");
    	
    	// Applying all received configuration settings
    	final Context context = RuntimeController.getInstance().getApplicationContext();
		final CQAlertConfiguration cqConfig = message.getCQAlertConfiguration();
		final AlarmConfiguration alarmingConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
		
		// Suspend tracking changes
		alarmingConfig.setTrackChanges(false);
		
		// Tracking stays off across these setters and handleConfigurationSettings, and is switched
		// back on only after both have run.
		alarmingConfig.setMobileAppSound(context, cqConfig.getMobileAppSound());
		alarmingConfig.setMobileAppVibration(context, cqConfig.getMobileAppVibration());
		alarmingConfig.setMobileAppVisual(context, cqConfig.getMobileAppVisual());
		alarmingConfig.setMobilePeripheralVisual(context, cqConfig.getPeripheralVisual());
		alarmingConfig.setAlarmReason(context, cqConfig.getAlarmReason());
		alarmingConfig.setAlarmReasonTranslation(context, cqConfig.getAlarmReasonTranslation());
		// The hash stored here is the message's temporary hash. The response at the end reports
		// whatever hash the configuration holds once all settings have been applied.
		alarmingConfig.setConfigHash(context, message.getTemporaryHash());
		alarmingConfig.setContacts(context, cqConfig.getContacts());
		alarmingConfig.setClientName(context, cqConfig.getClientName());
		alarmingConfig.setClientPhoneNumber(context, cqConfig.getClientPhoneNumber());
		alarmingConfig.setResetOnCallDisconnect(context, cqConfig.getResetOnCallDisconnect());
		
		// Save all non basic-settings
		handleConfigurationSettings(cqConfig.getSettings());

		// Resume tracking changes
		alarmingConfig.setTrackChanges(true);
		
		
       	// Create OK response
       	ConfigureMessage.OKResponse response = (ConfigureMessage.OKResponse)message.createOKResponse();
       	response.setCalculatedHash(alarmingConfig.getConfigHash());
       	return response;		
	}

	@Override
	public AlarmResetMessage.OKResponse handle(AlarmResetMessage message)
	{
    	LOG.d(TAG, String.format("AlarmResetMessage received (AlarmId: %s)", message.getAlarmId()));
       	
    	// Notify that remote alarm reset occurred
       	Intent intent = new Intent(AlarmingFacade.ALARM_REMOTE_RESET_INTENT);
       	// Receivers read the alarm id from the "AlarmId" extra.
       	intent.putExtra("AlarmId", message.getAlarmId());
       	RuntimeController.getInstance().getApplicationContext().sendBroadcast(intent);
    	
       	// Create OK response
       	return (AlarmResetMessage.OKResponse)message.createOKResponse();
	}

	@Override
	public UpgradeMessage.OKResponse handle(UpgradeMessage message)
	{
    	// Create OK response
    	message.getLocation();
    	return (UpgradeMessage.OKResponse)message.createOKResponse();
	}

	@Override
	public GetStatusMessage.OKResponse handle(GetStatusMessage message)
	{
    	// Create OK response
       	return (GetStatusMessage.OKResponse)message.createOKResponse();
	}

	@Override
	public GetLogMessage.OKResponse handle(GetLogMessage message)
	{
    	// Create OK response
       	return (GetLogMessage.OKResponse)message.createOKResponse();
	}
	
	@Override
	public UpdateSafeBeaconsMessage.OKResponse handle(UpdateSafeBeaconsMessage message)
	{
    	// Create OK response
       	return (UpdateSafeBeaconsMessage.OKResponse)message.createOKResponse();
	}
    

	// - Helper methods ---------------------------------------------------------------------------
	private void handleConfigurationSettings(Vector settings)
    {
		// A null vector does nothing. For each setting, forceLogging goes straight to the runtime
		// controller. Any other name is offered to every configuration, and each one that contains
		// the key and allows platform override receives the value, so a key held by two
		// configurations is written to both. A setting that no configuration knows is only logged.
		final Context context = RuntimeController.getInstance().getApplicationContext();
		Collection<Configuration> configurations = Configuration.getConfigurations();
	  	if (settings != null){
	  		
	  		// Any exception outside the forceLogging branch ends the loop, so the settings after
	  		// the failing one are not applied.
	  		try
	  		{
	  			for (Iterator iterator = settings.iterator(); iterator.hasNext();) {
					Setting setting = (Setting) iterator.next();
					String settingName = setting.getName();
					String value = setting.getValue();
					boolean settingFound = false;
					
					// Special case: in this case we don't need to store the setting value using the configuration association
					if (setting.getName().equals("forceLogging")){
						try {
							// A value that fails to parse is logged and skipped, and continue then
							// moves on without the configuration lookup.
							boolean loggingvalue = StringTools.parseBoolean(setting.getValue());
							RuntimeController.getInstance().updateForceLogging(loggingvalue);
						}
						catch (Exception ex)
						{
							RuntimeController.getInstance().errorLog(TAG, "An exception occurred while updating the force logging value", ex);
						}
						continue;
					}
						
					
				    for (Iterator configurationIterator = configurations.iterator(); configurationIterator.hasNext();)
				    {
				    	Configuration configuration = (Configuration) configurationIterator.next();
				    	if (configuration.containsKey(settingName)){
				    		settingFound = true;
				    		// Check whether it is allowed to override
				    		if (configuration.getAllowPlatformOverride(settingName)){
				    			// Override the value
				    			configuration.setValue(context, settingName, value);
				    		}
				    		else{
				    			// A protected key still counts as found, so it gets this warning
				    			// rather than the unidentified-setting one.
				    			RuntimeController.getInstance().warningLog(TAG, String.format("Setting found (%s), however it's not allowed to override the value by the platform. Ignoring this value (%s)", settingName, value));
				    		}
				    	}
				    }
				    if (settingFound == false){
				    	RuntimeController.getInstance().warningLog(TAG, String.format("Unidentified setting found (%s). Ignoring this value (%s)", settingName, value));
				    }

	  			}
	  		}
	  		catch(Exception ex)
	  		{
	  			RuntimeController.getInstance().errorLog(TAG, "error while saving settings", ex);
	  		}
	  	}    	
	  	
    }
}
