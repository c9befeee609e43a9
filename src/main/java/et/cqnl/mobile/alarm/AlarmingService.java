/*
 * Android service that owns the alarm facade together with its effects and the optional peripheral
 * engine. Each start command initializes the runtime and loads the four configuration components
 * once, registering this service for their change callbacks. It then creates the peripheral engine
 * when supported, starts the facade and registers a receiver that can stop the facade without
 * stopping the service. startAlarmFacade and stopAlarmFacade are synchronized, so a start or stop
 * is never interrupted by the other, and each leaves the facade fields either built together or
 * null together. Configuration changes reach the engine and the facade through signalStateChange.
 */
package et.cqnl.mobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.PeripheralEngine;
import et.cqnl.mobile.bluetooth.PeripheralTools;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.configuration.cq.CommonConfiguration;
import et.cqnl.mobile.configuration.cq.PeripheralConfiguration;
import et.cqnl.mobile.configuration.cq.StatisticConfiguration;
import et.cqnl.mobile.service.SubService;

/*
 * This class implements a service that will be used to start and stop 
 * the service that sends alarm messages to the call center. It is used 
 * to manage the AlarmingFacade class.
 * 
 */
public final class AlarmingService extends SubService implements ConfigurationCallback {
	
    /**
     * Broadcast action, prefixed by RuntimeController, that stops only the facade while the
     * service keeps running.
     */
    public final static String STOP_ALARMFACADE_INTENT = 
        RuntimeController.getInstance().prefixIntentName(
                "alarming.stopalarmfacade");
    
    // Class variables
    private PeripheralEngine peripheralEngine = null;
    /**
     * Null before the first start command and after every stop, so callers of getAlarmingFacade
     * must handle null.
     */
    private AlarmingFacade alarmingFacade = null;
    
    private AlarmConfiguration alarmConfiguration = null;
    private PeripheralConfiguration peripheralConfiguration = null;
    private StatisticConfiguration statisticConfiguration = null;
    private CommonConfiguration commonConfiguration = null;
    private AlarmingEffects alarmingEffects = null;
    private BroadcastReceiver stopAlarmFacadeReceiver = null;

    /**
     * Returns null on devices without peripheral support or before the first start command.
     */
    public PeripheralEngine getPeripheralEngine()
    {
    	return peripheralEngine;
    }
    
    public AlarmingFacade getAlarmingFacade() {
    	return this.alarmingFacade;
    }
    
    
    private final String TAG = "AlarmingService";
    
    // Binder given to clients
    private final IBinder serviceBinder = new LocalBinder();

    /**
     * Binder that has a getService() to give the client access to this service
     *
     */
    public class LocalBinder extends Binder {
    	public AlarmingService getService() {
            return AlarmingService.this;
        }
    }
		
	public AlarmingService() {
		super();
	}

	@Override
	public void onCreate()
	{
		// Only logs; all setup happens in onStartCommand.
		Log.i(TAG, "Create");
	}
   @Override
    public void onDestroy()
    {
       RuntimeController.getInstance().debugLog(TAG, "Stopping Alarming service");
       
       stopAlarmFacade();      

       if (stopAlarmFacadeReceiver != null)
       {
           unregisterReceiver(stopAlarmFacadeReceiver);
           stopAlarmFacadeReceiver = null;
       }

       RuntimeController.getInstance().debugLog(TAG, "Stopped Alarming service");       
    }

    @Override
   public IBinder onBind(Intent intent)
    {
        return serviceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
  		RuntimeController.getInstance().debugLog(TAG, "Starting Alarming service");

    	// Runs on every start command. The null checks below load each configuration and register
    	// this callback only once, even when a sticky restart calls this again.
    	RuntimeController.getInstance().initialize(this);

    	if (alarmConfiguration == null)
    	{
    		alarmConfiguration = (AlarmConfiguration) AlarmConfiguration.get(ConfigurationComponent.ALARM);
    		alarmConfiguration.load(this);
    		alarmConfiguration.registerStateCallbackHandler(this);
    	}
    	
    	if (peripheralConfiguration == null)
    	{
    		peripheralConfiguration = (PeripheralConfiguration) Configuration.get(ConfigurationComponent.PERIPHERAL);
    		peripheralConfiguration.load(this);
    		peripheralConfiguration.registerStateCallbackHandler(this);
    	}
    	
    	if (statisticConfiguration == null)
    	{
    		statisticConfiguration = (StatisticConfiguration) StatisticConfiguration.get(ConfigurationComponent.STATISTIC);
    		statisticConfiguration.load(this);
    		statisticConfiguration.registerStateCallbackHandler(this);
    	}
    	
    	if (commonConfiguration == null)
    	{
    		commonConfiguration = (CommonConfiguration) CommonConfiguration.get(ConfigurationComponent.COMMON);
    		commonConfiguration.load(this);
    		commonConfiguration.registerStateCallbackHandler(this);
    	}


  		RuntimeController.getInstance().debugLog(TAG, "Started Alarming service");

        // The peripheral engine is only available for systems with a supported Bluetooth peripheral.
  		// Only instantiate this if it is available in the system and only once.
        if (PeripheralTools.hasCQ1Support() && peripheralEngine == null)
        {
        	peripheralEngine = PeripheralEngine.getInstance(this);
        	peripheralEngine.setConfiguration(this.peripheralConfiguration);
        }
        // Safe to call repeatedly, because existing effects and facade objects are kept.
        this.startAlarmFacade();
        
        // Registered once per service, on the first start command; onDestroy unregisters it.
        if (stopAlarmFacadeReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(STOP_ALARMFACADE_INTENT);
            stopAlarmFacadeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    RuntimeController.getInstance().debugLog(TAG, "Stopping alarming facade from intent.");
                    stopAlarmFacade();
                }
            };
            AlarmingFacade.registerAppReceiver(this, stopAlarmFacadeReceiver, intentFilter);
        }

  		// START_STICKY asks the system to recreate the service after it is killed, which calls
  		// onStartCommand again.
  		return START_STICKY;
    }

    public synchronized void startAlarmFacade()
    {
    	 Context context = this.getApplicationContext();
    	 RuntimeController.getInstance().debugLog(TAG, "Starting alarm facade");
    	 
         // The effects must exist first, because the facade constructor takes them.
         if (alarmingEffects== null)
         {
        	 alarmingEffects = new AlarmingEffects(this.getApplicationContext());
          	 if (peripheralEngine != null)
          	 {
          		alarmingEffects.setPeripheralEngine(peripheralEngine);
          	 }
         }

         if (alarmingFacade == null)
         {
        	 // The device's ANDROID_ID is passed to the facade as its identifier.
        	 String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
        	 alarmingFacade = new AlarmingFacade(context, androidId, alarmingEffects);
          	 
          	 // The engine and the facade are linked in both directions.
          	 if (peripheralEngine != null)
          	 {
          		 peripheralEngine.setAlarmFacade(alarmingFacade);
          		 alarmingFacade.setPeripheralEngine(peripheralEngine);
          	 }
           	 
             // This local reads the alarm configuration from the registry and shadows the field
             // with the same name.
             AlarmConfiguration alarmConfiguration = 
             	(AlarmConfiguration) Configuration.
             		get(ConfigurationComponent.ALARM);
             alarmingFacade.initialize(alarmConfiguration.getCommunicationUrl());
         }

         RuntimeController.getInstance().debugLog(TAG, "Started alarm facade");
    }
    
    public synchronized void stopAlarmFacade()
    {
   	 RuntimeController.getInstance().debugLog(TAG, "Stopping alarm facade");

   		// Remove references to stuff to be cleaned   		
   	 	if (peripheralEngine != null)
		{
		    // The engine's link is cleared first, so it no longer holds the facade that is
		    // destroyed next.
		    peripheralEngine.setAlarmFacade(null);
        }   		   		

    	if (alarmingFacade != null)
    	{
        	alarmingFacade.onDestroy();  
        	alarmingFacade = null;
    	}

    	if (alarmingEffects != null)
    	{
    		alarmingEffects.onDestroy();
    		// Clearing both fields makes the next startAlarmFacade build a fresh effects object
    		// and facade.
    		alarmingEffects = null;
    	}    	
    	
    	if (alarmConfiguration != null)
    	{
	    	Context context = this.getApplicationContext();
    		// Resets the alarm configuration to its default values, with "url" as the one named
    		// field. This runs only after onStartCommand has loaded the configuration.
    		alarmConfiguration.resetToDefaultValues(context, new String[] { "url" });
    	}
	   	
	   	RuntimeController.getInstance().debugLog(TAG, "Stopped alarm facade");
    }

	@Override
	public void signalStateChange(ConfigurationComponent component, Configuration configuration)
	{   	
		// Changes are forwarded only to objects that currently exist. A facade built later reads
		// the configuration when it is initialized.
		if (peripheralEngine != null && component == ConfigurationComponent.PERIPHERAL)
		{
			peripheralEngine.updateConfig(peripheralConfiguration);
		}
		
		if (alarmingFacade != null && component == ConfigurationComponent.ALARM)
		{
			alarmingFacade.updateConfig(alarmConfiguration);
		}
	}

}
