/*
 * Runs a personal alarm as a state machine. Every input goes through processRequest: calls from
 * the UI, broadcast intents, phone-call events, the per-second pre-alarm task and the alarm
 * engines' result callbacks. Under stateLock the current State object handles the request and any
 * new state's onEnterState runs; the resulting signal then goes to the registered listeners
 * outside that lock. initialize must run once with a non-empty base URL before an alarm can start.
 * It builds the message session, adds the portal and SMS engines, runs a first device
 * synchronization and moves from NO_CONFIGURATION to IDLE. An alarm then goes IDLE, PRE_ALARM
 * (countdown), DELIVERING_ALARM, and then ALARM or IDLE_ALARM_NOT_DELIVERED; a reset returns to
 * IDLE.
 */
package et.cqnl.mobile.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import et.cqnl.cqmobile.util.PhoneCallListener;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.engines.AlarmingEngineFactory;
import et.cqnl.mobile.alarm.engines.IAlarming;
import et.cqnl.mobile.alarm.engines.PlatformAlarmingStateEngine;
import et.cqnl.mobile.alarm.engines.SmsAlarmingStateEngine;
import et.cqnl.mobile.bluetooth.PeripheralEngine;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralInfo;
import et.cqnl.mobile.bluetooth.PeripheralTools;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;
import et.cqnl.mobile.configuration.cq.PeripheralConfiguration;
import et.cqnl.mobile.connectivity.DataInterpreter;
import et.cqnl.mobile.connectivity.MessageBroker;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.connectivity.Session;
import et.cqnl.mobile.connectivity.http.URLHostAddress;
import et.cqnl.util.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Each instance registers its own broadcast receivers and phone listener, and onDestroy
 * unregisters them.
 */
public final class AlarmingFacade {
    /**
     * Action names get the runtime's prefix. The local reset and new-alarm actions stay private,
     * while the remote reset action and its extra key are public so other code can build that
     * intent.
     */
    private static final String ALARM_LOCAL_RESET_INTENT = RuntimeController.getInstance().prefixIntentName("alarmingfacade.alarm.local.reset");
    public static final String ALARM_REMOTE_RESET_INTENT = RuntimeController.getInstance().prefixIntentName("alarmingfacade.alarm.remote.reset");
    /**
     * Extra key holding the alarm id; remoteReset compares its value with the id generated for the
     * current alarm.
     */
    public static final String ALARM_REMOTE_RESET_INTENT_ALARM_ID = "AlarmId";
    private static final String ALARM_NEW_ALARM_INTENT = RuntimeController.getInstance().prefixIntentName("alarmingfacade.alarm.new.alarm");

    /**
     * Status is sent at least this often, in whole minutes, even when no monitored value has
     * changed; see synchronizeStatus.
     */
    private static final int SEND_STATUS_MAX_INTERVAL_M = 60;

    private static final String TAG = "AlarmFacade";
    private final String SYNCHRONIZEDEVICE_INTENT = RuntimeController.getInstance().prefixIntentName("alarmingfacade.synchronizedevice");
    private final String ALARMTIMEOUT_INTENT = RuntimeController.getInstance().prefixIntentName("alarmingfacade.alarmtimeout");
    private BroadcastReceiver getDeviceTaskReceiver;
    /**
     * The same intent is used both to schedule and to cancel the synchronization alarm, so
     * onDestroy and configureNextDeviceSynchronization build matching PendingIntents.
     */
    private Intent getDeviceTasksIntent = new Intent(SYNCHRONIZEDEVICE_INTENT);
    private BroadcastReceiver alarmTimeoutReceiver;
    /**
     * Kept so cancelAlarmTimeoutTimer can cancel the exact PendingIntent that was scheduled; it
     * stays null until the first countdown ends, and until then cancelling does nothing.
     */
    private PendingIntent alarmTimeoutIntent;
    private BroadcastReceiver alarmingIntentReceiver;
    private PhoneCallListener phoneCallListener;
    /**
     * Sentinel for preAlarmTimeoutCounter. The counter only drops by 1000 while it is positive, so
     * it never falls below -999 on its own and cannot collide with Integer.MIN_VALUE.
     */
    private final Integer TIMEOUT_PROCESSED = Integer.MIN_VALUE;

    /**
     * One State object per key, built once in the constructor; the states are inner classes that
     * read and write this facade's fields directly.
     */
    private final Map<AlarmStateKey, State> stateMap = new EnumMap<AlarmStateKey, State>(AlarmStateKey.class);
    private final ArrayList<AlarmStateListener> stateListeners = new ArrayList<AlarmStateListener>();
    /**
     * A separate monitor from stateLock, so registering listeners and copying the list never wait
     * on a state transition.
     */
    private final Object stateListenersLock = new Object();

    private final Object stateLock = new Object();
    /**
     * Set by setState and cleared by postProcess, so onEnterState runs once per real transition,
     * after process has returned.
     */
    private boolean stateChanged = false;
    /**
     * Only GOT_CONFIGURATION, sent from initialize, moves the machine out of this starting state.
     */
    private AlarmStateKey currentState = AlarmStateKey.NO_CONFIGURATION;

    private Context context;
    private IAlarming currentAlarmingEngine = null;
    private AlarmingEffects alarmingEffects;
    private PeripheralEngine peripheralEngine = null;
    private Timer timerEverySecond = null;
    /**
     * Both dates are filled when a pre-alarm starts and are passed to listeners through
     * alarmPending. Nothing here clears them, so after a reset they still hold the last countdown.
     */
    private Date preAlarmActivatedDate = null;
    private Date futureAlarmActiveDate = null;
    private String deviceUUID;
    /**
     * Generated for each PRE_ALARM in IdleState; used to match remote resets and to tag
     * conversation reports. It stays null until the first alarm.
     */
    private String alarmId;
    /**
     * Milliseconds left in the countdown: set from the configuration, lowered by 1000 each tick
     * while positive, then set to TIMEOUT_PROCESSED once the timeout has fired.
     */
    private int preAlarmTimeoutCounter = 0;
    private MessageDataFactory messageDataFactory = null;
    private DataInterpreter interpreter = null;
    /**
     * The last status actually sent and when it was sent; a null lastSendStatusData forces the
     * next synchronizeStatus to send.
     */
    private SendStatusData lastSendStatusData = null;
    private DateTime lastSendStatusTime = null;

    public AlarmingFacade(Context context, String deviceUUID, AlarmingEffects alarmingEffects) {
        this.context = context;
        this.alarmingEffects = alarmingEffects;

        // Switching over values() gives every key a state. IDLE_ALARM_NOT_DELIVERED gets its own
        // IdleState instance, so it handles requests exactly like IDLE and differs only in what
        // requestState reports.
        for (AlarmStateKey key : AlarmStateKey.values()) {
            switch (key) {
                case NO_CONFIGURATION:
                    stateMap.put(key, new NoConfigurationState());
                    break;
                case IDLE:
                    stateMap.put(key, new IdleState());
                    break;
                case PRE_ALARM:
                    stateMap.put(key, new PreAlarmState());
                    break;
                case DELIVERING_ALARM:
                    stateMap.put(key, new DeliveringAlarmState());
                    break;
                case ALARM:
                    stateMap.put(key, new AlarmState());
                    break;
                case IDLE_ALARM_NOT_DELIVERED:
                    stateMap.put(key, new IdleState());
                    break;
            }
        }

        this.deviceUUID = deviceUUID;
    }

    /**
     * Runs the handler and the transition atomically under stateLock, then calls the listeners
     * after the lock is released, so listener code runs without stateLock held.
     */
    public void processRequest(Request request) {

        SignallingRequest signallingRequest;

        synchronized (stateLock) {

            // The state current at entry handles the request. A request that state does not list
            // falls through its switch and yields SIGNAL_NO_OP.
            signallingRequest = stateMap.get(currentState).process(request);

            // postProcess is called on the old state object, but it looks up the now-current key
            // in stateMap. So onEnterState runs on the state just entered; for example, PRE_ALARM
            // handling RESET triggers IdleState.onEnterState.
            stateMap.get(currentState).postProcess();


        }
        // SIGNAL_NO_OP matches no case in signalStateListeners, so requests that change nothing
        // notify nobody.
        signalStateListeners(signallingRequest);
    }


    public void setPeripheralEngine(PeripheralEngine peripheralEngine) {
        this.peripheralEngine = peripheralEngine;
    }

    /**
     * A listener already present (by equals) is ignored. A new one immediately receives the
     * current state through requestState, while the listener lock is still held.
     */
    public void registerStateListener(AlarmStateListener stateListener) {
        if (stateListener == null) {
            throw new IllegalArgumentException("stateListener is null");
        }

        synchronized (stateListenersLock) {
            if (stateListeners.indexOf(stateListener) < 0) {
                stateListeners.add(stateListener);
                requestState(stateListener);
            }
        }
    }

    /**
     * Unregisters the intent receivers and the phone listener, cancels the pending synchronization
     * alarm and unregisters its receiver, then destroys the controller, the countdown timer and
     * all engines.
     */
    public void onDestroy() {
        RuntimeController.getInstance().debugLog(TAG, "onDestroy called");

        unregisterAlarmingIntentReceiver();
        unregisterPhoneStateListener();

        //Cancel the getDeviceTasks.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code 0 and the same action as the scheduled PendingIntent, so
        // AlarmManager.cancel matches the pending synchronization alarm.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, getDeviceTasksIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);

        if (getDeviceTaskReceiver != null) {
            context.unregisterReceiver(getDeviceTaskReceiver);
            getDeviceTaskReceiver = null;
        }

        if (alarmTimeoutReceiver != null) {
            context.unregisterReceiver(alarmTimeoutReceiver);
            alarmTimeoutReceiver = null;
        }


        PersonalAlarmingController.getInstance().destroy();

        if (timerEverySecond != null) {
            timerEverySecond.cancel();
            timerEverySecond.purge();
            timerEverySecond = null;
        }

        AlarmingEngineFactory.destroyAll();
    }

    /**
     * Always switches back to the portal engine, so an SMS fallback from an earlier alarm does not
     * carry over. The switch happens even when the current state then ignores PRE_ALARM; only IDLE
     * and IDLE_ALARM_NOT_DELIVERED start a countdown.
     */
    public void alarm() {
        RuntimeController.getInstance().debugLog(TAG, String.format("alarm called in state: %s", currentState));

        currentAlarmingEngine = AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal);
        processRequest(Request.PRE_ALARM);
    }

    public void reset() {
        RuntimeController.getInstance().debugLog(TAG, String.format("reset called in state: %s", currentState));

        processRequest(Request.RESET);
    }

    /**
     * Acts only when the id matches the alarm generated by the last PRE_ALARM. Before any alarm
     * this.alarmId is null, so a non-null id never matches and the reset is only logged.
     */
    public void remoteReset(String alarmId) {
        RuntimeController.getInstance().debugLog(TAG, String.format("remoteReset called in state: %s for alarm: %s", currentState, alarmId));

        if (alarmId.equals(this.alarmId)) {
            processRequest(Request.REMOTE_RESET);
        } else {
            RuntimeController.getInstance().debugLog(TAG, String.format("Ignoring remote reset because Alarm Id(%s) does not match current Alarm Id(%s)", alarmId, this.alarmId));
        }
    }

    /**
     * Reads currentState without taking stateLock and calls the listener on the caller's thread.
     * PRE_ALARM passes the stored countdown dates, and the IDLE_ALARM_NOT_DELIVERED key gets the
     * ALARM_NOT_DELIVERED reason.
     */
    public void requestState(AlarmStateListener stateListener) {
        if (stateListener == null) {
            RuntimeController.getInstance().debugLog(TAG, "requestState called with no stateListener");
            return;
        }

        RuntimeController.getInstance().debugLog(TAG, String.format("requestState called in state: %s", currentState));

        switch (currentState) {
            case NO_CONFIGURATION:
                stateListener.noConfiguration();
                break;
            case IDLE:
                stateListener.noAlarm(AlarmStateListener.NoAlarmReason.NORMAL);
                break;
            case PRE_ALARM:
                stateListener.alarmPending(preAlarmActivatedDate, futureAlarmActiveDate);
                break;
            case DELIVERING_ALARM:
                stateListener.alarmDelivering();
                break;
            case ALARM:
                stateListener.alarm();
                break;
            case IDLE_ALARM_NOT_DELIVERED:
                stateListener.noAlarm(AlarmStateListener.NoAlarmReason.ALARM_NOT_DELIVERED);
                break;
        }
    }

    /**
     * The copy is taken under the listener lock and iterated without it, so a listener that
     * registers another during a callback does not modify the list being walked.
     */
    private void signalStateListeners(SignallingRequest signallingRequest) {
        ArrayList<AlarmStateListener> stateListenerList;

        synchronized (stateListenersLock) {
            stateListenerList = new ArrayList<AlarmStateListener>(stateListeners);
        }

        switch (signallingRequest) {
            case SIGNAL_NO_ALARM_NORMAL:
                RuntimeController.getInstance().debugLog(TAG, String.format("signalNoAlarmState called. # listeners: %d", stateListenerList.size()));

                for (AlarmStateListener stateListener : stateListenerList) {
                    stateListener.noAlarm(AlarmStateListener.NoAlarmReason.NORMAL);
                }
                break;
            case SIGNAL_PRE_ALARM:
                RuntimeController.getInstance().debugLog(TAG, String.format("signalPreAlarmState called. # listeners: %d", stateListenerList.size()));

                for (AlarmStateListener stateListener : stateListenerList) {
                    // The dates are read when the signal is sent, which is right after IdleState
                    // stored them for this countdown.
                    stateListener.alarmPending(preAlarmActivatedDate, futureAlarmActiveDate);
                }
                break;
            case SIGNAL_NO_ALARM_NOT_AUTHORIZED:
                RuntimeController.getInstance().debugLog(TAG, String.format("signalNoAlarmState called. # listeners: %d", stateListenerList.size()));

                for (AlarmStateListener stateListener : stateListenerList) {
                    stateListener.noAlarm(AlarmStateListener.NoAlarmReason.NOT_AUTHORIZED);
                }
                break;
            case SIGNAL_NO_ALARM_ALARM_NOT_DELIVERED:
                RuntimeController.getInstance().debugLog(TAG, String.format("signalNoAlarmState called. # listeners: %d", stateListenerList.size()));

                for (AlarmStateListener stateListener : stateListenerList) {
                    stateListener.noAlarm(AlarmStateListener.NoAlarmReason.ALARM_NOT_DELIVERED);
                }
                break;
            case SIGNAL_ALARM:
                RuntimeController.getInstance().debugLog(TAG, String.format("signalAlarmState called. # listeners: %d", stateListenerList.size()));

                for (AlarmStateListener stateListener : stateListenerList) {
                    stateListener.alarm();
                }
                break;
        }
    }

    /**
     * The next run is scheduled first, so the periodic chain continues even if registering or
     * sending status throws.
     */
    private void synchronizeDevice() {
        RuntimeController.getInstance().infoLog(TAG, "synchronize Device");

        RuntimeController.getInstance().infoLog(TAG, "configure next device synchronization");
        configureNextDeviceSynchronization();

        RuntimeController.getInstance().infoLog(TAG, "synchronize Register");
        // A fresh registration always forces a status send, whatever has changed.
        boolean registered = synchronizeRegister();

        RuntimeController.getInstance().infoLog(TAG, "synchronize Status");
        synchronizeStatus(registered);
    }


    /**
     * Re-registers when the config hash is empty, a write failure was flagged, or either
     * configuration is dirty. Each check runs without short-circuiting, so every flag that is set
     * gets cleared in the same pass. Otherwise it only fetches device tasks. Returns whether
     * registration happened.
     */
    private boolean synchronizeRegister() {
        AlarmConfiguration alarmConfiguration = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
        boolean register = false;

        if (alarmConfiguration.getConfigHash().equals("")) {
            RuntimeController.getInstance().debugLog(TAG, "empty config hash found, re-registering");
            register = true;
        }

        PersonalAlarmingController pac = PersonalAlarmingController.getInstance();
        if (pac.getWriteFailureOccurred()) {
            RuntimeController.getInstance().debugLog(TAG, "write error found. re-registering");
            pac.setWriteFailureOccurred(false);
            register = true;
        }

        PeripheralConfiguration pc = (PeripheralConfiguration) Configuration.get(ConfigurationComponent.PERIPHERAL);
        if (pc.getDirty()) {
            RuntimeController.getInstance().debugLog(TAG, "Peripheral configuration was dirty. re-registering");
            pc.setDirty(context, false);
            register = true;
        }

        if (alarmConfiguration.getDirty()) {
            RuntimeController.getInstance().debugLog(TAG, "Alarm configuration was dirty. re-registering");
            alarmConfiguration.setDirty(context, false);
            register = true;
        }

        if (register) {
            pac.clear();
            pac.register();
        } else {
            pac.retrieveDeviceTasks();
        }

        return register;
    }

    /**
     * Sends a status snapshot when forced, on the first call, when 60 minutes have passed since
     * the last send, or when a monitored value differs from the last snapshot sent. Returns
     * whether it sent.
     */
    private boolean synchronizeStatus(boolean send) {
        SendStatusData data = getSendStatusData();

        if (lastSendStatusData == null) {
            send = true;
        } else {
            DateTime now = new DateTime();


            // Counts whole minutes only: 59 minutes 59 seconds gives 59, which is still below the
            // limit.
            Period period = new Period(lastSendStatusTime, now, PeriodType.minutes());


            if (period.getMinutes() >= SEND_STATUS_MAX_INTERVAL_M) {
                send = true;
            }
            // Integer division puts the level into buckets of ten. For example, 59 versus 51 gives
            // 5 and 5, so no send; 60 versus 59 gives 6 and 5, so it sends.
            if ((byte) (data.batteryLevel / 10) != (byte) (lastSendStatusData.batteryLevel / 10)) { //iedere 10 procent
                send = true;
            }
            if (data.locationStatus != lastSendStatusData.locationStatus) {
                send = true;
            }
            if (data.isCq1Paired != lastSendStatusData.isCq1Paired) {
                send = true;
            }
            // Peripheral values are compared only while paired now; a change in pairing itself is
            // caught by the check above.
            if (data.isCq1Paired) {
                if (data.bluetoothOn != lastSendStatusData.bluetoothOn) {
                    send = true;
                }
                if (data.isCq1Connected != lastSendStatusData.isCq1Connected) {
                    send = true;
                }
                if ((byte) (data.cq1BatteryLevel / 10) != (byte) (lastSendStatusData.cq1BatteryLevel / 10)) { //iedere 10 procent
                    send = true;
                }
            }
        }


        // The snapshot is stored only when sent. Later comparisons are therefore against the last
        // sent values, and small drifts add up until a bucket or state changes.
        if (send) {
            PersonalAlarmingController.getInstance().sendStatus(data);
            lastSendStatusData = data;
            lastSendStatusTime = new DateTime();
        }

        return send;
    }

    /**
     * Builds a new snapshot. The CQ1 fields keep SendStatusData's initial values when CQ1 is not
     * supported or no peripheral address is configured.
     */
    private SendStatusData getSendStatusData() {

        SendStatusData data = new SendStatusData();

        Context applicationContext = RuntimeController.getInstance().getApplicationContext();

        data.batteryLevel = getBatteryLevel();

        if (PeripheralTools.hasCQ1Support()) {
            PeripheralEngine peripheralEngine = PeripheralEngine.getInstance(applicationContext);

            // check if cq1 peripheral is paired
            String bluetoothAddress = peripheralEngine.getConfiguration().getBluetoothAddress();
            // An empty or null Bluetooth address means no peripheral is paired.
            data.isCq1Paired = (bluetoothAddress != null && !bluetoothAddress.isEmpty());
            if (data.isCq1Paired) {
                PeripheralInfo info = peripheralEngine.getPeripheralInfo();
                PeripheralEngineState state = peripheralEngine.getState();
                // IDLE is counted as connected along with CONNECTED; every other engine state
                // counts as not connected.
                data.isCq1Connected =
                        state == PeripheralEngineState.CONNECTED || state == PeripheralEngineState.IDLE;
                data.bluetoothOn = state != PeripheralEngineState.NO_BLUETOOTH;
                data.cq1BatteryLevel = info.BatteryValue;
            }
        }

        // Collect location status
        LocationConfiguration locationConfiguration = (LocationConfiguration) Configuration.get(ConfigurationComponent.LOCATION);
        data.locationStatus = locationConfiguration.getLocationStatus();

        return data;
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without subscribing. The level is scaled to a percent and truncated: level 45 with scale 50
     * gives 0.9, so 90. Missing extras report 100.
     */
    public byte getBatteryLevel() {
        Context applicationContext = RuntimeController.getInstance().getApplicationContext();
        Intent batteryIntent = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 100;
        }

        float batteryPct = (float) level / (float) scale;

        return (byte) ((int) (batteryPct * 100));
    }

    /**
     * Receivers are registered on every call; they are guarded by null checks, so this happens
     * once. The rest runs only while still unconfigured with a non-empty URL. The Timer created
     * below is cancelled by IdleState.onEnterState once GOT_CONFIGURATION moves the machine to
     * IDLE, so from then on the state check is what keeps later calls out.
     */
    public synchronized void initialize(final String baseUrl) {
        registerAlarmingIntentReceiver();
        registerPhoneStateListener();


        if (currentState != AlarmStateKey.NO_CONFIGURATION || baseUrl.isEmpty() || timerEverySecond != null) {
            RuntimeController.getInstance().debugLog(TAG, "initialize in: " + currentState);
            return;
        }

        // Clearing the snapshot makes the first synchronizeStatus below send unconditionally.
        lastSendStatusData = null;

        MessageBroker broker = MessageBroker.get(new MessageBroker.Protocol(MessageBroker.Protocol.HTTP_JSE));
        interpreter = new HttpDataInterpreter();
        messageDataFactory = new PersonalAlarmingMessageDataFactory(interpreter);
        // The session address carries the message protocol version and the device UUID as query
        // parameters.
        URLHostAddress address = new URLHostAddress(baseUrl + "?protocolVersion=" + messageDataFactory.getMessageProtocolVersion() + "&uuid=" + deviceUUID);
        Session session = broker.getSession(address, messageDataFactory);

        PersonalAlarmingController pac = PersonalAlarmingController.getInstance();
        pac.configure(baseUrl);
        // Runs while still in NO_CONFIGURATION, so the first synchronization is scheduled with the
        // normal, non-alarm interval.
        synchronizeDevice();

        AlarmingEngineFactory.add(IAlarming.AlarmingType.Portal, new PlatformAlarmingStateEngine(interpreter, deviceUUID, session, new PortalAlarmResultListener()));
        AlarmingEngineFactory.add(IAlarming.AlarmingType.SMS, new SmsAlarmingStateEngine(context, new SmsAlarmResultListener()));

        // The portal engine is the default; the SMS engine takes over only after a portal delivery
        // fails.
        currentAlarmingEngine = AlarmingEngineFactory.get(IAlarming.AlarmingType.Portal); //default is platform alarming

        timerEverySecond = new Timer();

        // Moves NO_CONFIGURATION to IDLE and signals NoAlarm NORMAL. IdleState.onEnterState then
        // stops the timer made above and reschedules the synchronization.
        processRequest(Request.GOT_CONFIGURATION);
    }

    public void updateConfig(AlarmConfiguration config) {


    }

    private void unregisterAlarmingIntentReceiver() {
        if (alarmingIntentReceiver != null) {
            context.unregisterReceiver(alarmingIntentReceiver);
            alarmingIntentReceiver = null;
        }
    }

    private void registerAlarmingIntentReceiver() {
        // The null guard makes repeated initialize calls register this receiver only once;
        // onDestroy clears it so a later initialize can register again.
        if (alarmingIntentReceiver == null) {
            alarmingIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // Maps each of the three filtered actions onto the matching public call, so a
                    // broadcast behaves exactly like a direct call to reset, remoteReset or alarm.
                    if (action.equals(ALARM_LOCAL_RESET_INTENT)) {
                        reset();
                    } else if (action.equals(ALARM_REMOTE_RESET_INTENT)) {
                        String alarmId = intent.getStringExtra(ALARM_REMOTE_RESET_INTENT_ALARM_ID);
                        remoteReset(alarmId);
                    } else if (action.equals(ALARM_NEW_ALARM_INTENT)) {
                        alarm();
                    }
                }
            };

            IntentFilter filter;
            filter = new IntentFilter();
            filter.addAction(ALARM_LOCAL_RESET_INTENT);
            filter.addAction(ALARM_REMOTE_RESET_INTENT);
            filter.addAction(ALARM_NEW_ALARM_INTENT);

            registerAppReceiver(context, alarmingIntentReceiver, filter);
        }
    }

    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
        // away from these receivers.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 a sender must hold the app's own signature permission, declared in
            // the manifest, so again only this app reaches it.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void unregisterPhoneStateListener() {
        if (phoneCallListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all callbacks for this listener before the reference is dropped.
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
        }
    }

    private void registerPhoneStateListener() {
        // Registration is posted to the main looper because a PhoneStateListener delivers its
        // callbacks on the looper of the thread that creates it. The null check therefore runs on
        // the main thread when the post executes.
        Runnable register = new Runnable() {
            @Override
            public void run() {
                if (phoneCallListener == null) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    phoneCallListener = new PhoneCallListener() {
                        @Override
                        protected void outgoingCallStarted(String conversationId, String number, Date startTime) {
                        }

                        @Override
                        protected void outgoingCallEnded(String conversationId, String number, Date startTime, Date endTime) {
                        }

                        @Override
                        protected void incomingCallRinging(String conversationId, String number, Date startTime) {
                        }

                        @Override
                        protected void incomingCallStarted(String conversationId, String number, Date startTime) {

                        }

                        @Override
                        protected void incomingCallEnded(String conversationId, String number, Date startTime, Date endTime) {
                            RuntimeController.getInstance().debugLog(TAG, String.format("Incoming call ended in state: %s", currentState));

                            AlarmConfiguration alarmingConfig = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);

                            // Calls are reported only during an active alarm. Both conversation
                            // started and conversation ended are sent once the call ends, using
                            // the call's own start time.
                            if (currentState == AlarmStateKey.ALARM) {
                                //Log the conversation started when we got an incoming call.
                                PersonalAlarmingController.getInstance().sendConversationStarted(conversationId, number, AlarmingFacade.this.alarmId, startTime);

                                //Log conversation ended from incoming dialer call
                                PersonalAlarmingController.getInstance().sendConversationEnded(conversationId, number, AlarmingFacade.this.alarmId, startTime, endTime);
                                // When the configuration asks for it, hanging up an alarm call
                                // resets the alarm through the normal RESET path.
                                if (alarmingConfig.getResetOnCallDisconnect()) {
                                    AlarmingFacade.this.reset();
                                }
                            }
                        }

                        @Override
                        protected void incomingCallMissed(String conversationId, String number, Date startTime, Date endTime) {
                            // A missed call is reported as ended with startTime as both start and
                            // end, a zero-length conversation, in any state once an alarm server is
                            // configured. Before that the controller has no session to send it on.
                            if (currentState != AlarmStateKey.NO_CONFIGURATION) {
                                PersonalAlarmingController.getInstance().sendConversationEnded(conversationId, number, AlarmingFacade.this.alarmId, startTime, startTime);
                            }
                        }
                    };
                    telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }

        };

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(register);
    }

    /**
     * Schedules one wake-up broadcast that runs synchronizeDevice, which calls this method again,
     * forming a self-renewing chain. IdleState and AlarmState call it on entry so the interval
     * switches when an alarm starts or ends.
     */
    private synchronized void configureNextDeviceSynchronization() {
        RuntimeController.getInstance().debugLog(TAG, "Configure Next Device Synchronization");

        if (getDeviceTasksIntent == null) {
            getDeviceTasksIntent = new Intent(SYNCHRONIZEDEVICE_INTENT);
        }

        if (getDeviceTaskReceiver == null) {
            getDeviceTaskReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    synchronizeDevice();
                }
            };
            IntentFilter filter;
            filter = new IntentFilter();
            filter.addAction(SYNCHRONIZEDEVICE_INTENT);

            registerAppReceiver(context, getDeviceTaskReceiver, filter);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, getDeviceTasksIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancelling first ensures at most one synchronization alarm is pending.
        alarmManager.cancel(operation);

        long currentTime = SystemClock.elapsedRealtime();

        int intervalMs;
        AlarmConfiguration config = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
        if (currentState == AlarmStateKey.ALARM) {
            // The interval is configured in seconds: 300 seconds gives 300000 ms. The shorter or
            // longer alarm-time interval applies only while in ALARM.
            intervalMs = config.getSynchronizeDeviceIntervalInSecondsDuringAlarm() * 1000;
        } else {
            intervalMs = config.getSynchronizeDeviceIntervalInSeconds() * 1000;
        }

        RuntimeController.getInstance().debugLog(TAG, String.format("Device synchronization interval scheduled for(%dms)", intervalMs));

        // Elapsed realtime counts time since boot including sleep, so wall-clock changes do not
        // move the alarm, and the WAKEUP type wakes the device when it fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime + intervalMs, operation);
    }

    /**
     * Started when the countdown ends. When the alarm's time-to-live passes, the broadcast feeds
     * RESET into the machine, which DELIVERING_ALARM and ALARM handle by resetting to IDLE.
     */
    private void registerAlarmTimeoutTimer() {

        if (alarmTimeoutReceiver == null) {
            alarmTimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    processRequest(Request.RESET);
                }
            };

            IntentFilter filter;
            filter = new IntentFilter();
            filter.addAction(ALARMTIMEOUT_INTENT);

            registerAppReceiver(context, alarmTimeoutReceiver, filter);
        }

        AlarmConfiguration alarmConfiguration = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);

        // Time-to-live in seconds converted to ms: 600 seconds gives 600000.
        Integer timeoutInMs = alarmConfiguration.getAlarmTimeToLiveInSeconds() * 1000;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The field is replaced each time, so cancelAlarmTimeoutTimer always targets the most
        // recent timeout, and FLAG_CANCEL_CURRENT drops any older PendingIntent for this action.
        alarmTimeoutIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ALARMTIMEOUT_INTENT), PendingIntent.FLAG_CANCEL_CURRENT);

        // From API 19 plain set may be deferred, so setExact is used to fire at the configured
        // time on the wall clock.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutInMs, alarmTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutInMs, alarmTimeoutIntent);
        }

    }

    /**
     * Only GOT_CONFIGURATION is handled; it moves to IDLE, signals NORMAL and cancels any leftover
     * timeout alarm.
     */
    private final class NoConfigurationState extends State {
        SignallingRequest process(Request request) {
            SignallingRequest signallingRequest = SignallingRequest.SIGNAL_NO_OP;
            switch (request) {
                case GOT_CONFIGURATION:
                    setState(AlarmStateKey.IDLE);
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_NORMAL;
                    cancelAlarmTimeoutTimer();
                    break;
            }

            return signallingRequest;
        }
    }

    /**
     * Portal results: a delivery moves the machine to ALARM; a failed delivery switches to the SMS
     * engine and asks for a resend. Reset results are ignored.
     */
    private final class PortalAlarmResultListener implements AlarmingResultListener {
        public void resetAlarmDelivered() {
        }

        public void resetAlarmNotDelivered() {
        }

        public void alarmDelivered() {
            StatisticController.incrementStatistic(context, "AlarmToPlatformCounter");
            processRequest(Request.ALARM_DELIVERED);
        }

        public void alarmNotDelivered() {
            // The engine is swapped before the request, so DeliveringAlarmState's RESEND_ALARM
            // calls alarm on the SMS engine.
            currentAlarmingEngine = AlarmingEngineFactory.get(IAlarming.AlarmingType.SMS);
            processRequest(Request.RESEND_ALARM);
        }

        public void alarmRejected() {
            processRequest(Request.ALARM_REJECTED);
        }

        public void notAuthorized() {
            processRequest(Request.NOT_AUTHORIZED);
        }
    }

    /**
     * SMS results: unlike the portal, a failed SMS delivery is final and ends in
     * IDLE_ALARM_NOT_DELIVERED. NOT_AUTHORIZED is ignored here.
     */
    private final class SmsAlarmResultListener implements AlarmingResultListener {
        public void resetAlarmDelivered() {
        }

        public void resetAlarmNotDelivered() {
        }

        public void alarmDelivered() {
            StatisticController.incrementStatistic(context, "AlarmViaSmsCounter");
            processRequest(Request.ALARM_DELIVERED);
        }

        public void alarmNotDelivered() {
            StatisticController.incrementStatistic(context, "AlarmNotDeliveredCounter");
            processRequest(Request.ALARM_NOT_DELIVERED);
        }

        public void alarmRejected() {
            processRequest(Request.ALARM_REJECTED);
        }

        public void notAuthorized() {
        }
    }

    /**
     * Active alarm. Either reset returns to IDLE: a remote reset tells the engine remoteResetAlarm
     * and a local reset tells it resetAlarm. NOT_AUTHORIZED signals listeners and cancels the
     * timeout but stays in ALARM.
     */
    private final class AlarmState extends State {
        SignallingRequest process(Request request) {
            SignallingRequest signallingRequest = SignallingRequest.SIGNAL_NO_OP;

            switch (request) {
                case REMOTE_RESET:
                    // The local bookkeeping and the move to IDLE happen before the engine is told
                    // about the reset.
                    signallingRequest = reset();
                    currentAlarmingEngine.remoteResetAlarm();
                    break;

                case RESET:
                    signallingRequest = reset();
                    currentAlarmingEngine.resetAlarm();
                    break;

                case NOT_AUTHORIZED:
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_NOT_AUTHORIZED;
                    cancelAlarmTimeoutTimer();
                    break;
            }
            return signallingRequest;
        }

        /**
         * Shared by both reset paths: counts the reset, turns the screen on, moves to IDLE,
         * restarts and resets the effects, and cancels the timeout.
         */
        private SignallingRequest reset() {
            StatisticController.incrementStatistic(context, "AlarmResetCounter");
            RuntimeController.getInstance().turnOnScreen();
            setState(AlarmStateKey.IDLE);
            alarmingEffects.set_time_index(0);
            alarmingEffects.reset();
            cancelAlarmTimeoutTimer();
            return SignallingRequest.SIGNAL_NO_ALARM_NORMAL;
        }

        void onEnterState() {
            // Reschedules the synchronization so the shorter or longer alarm interval takes effect
            // at once.
            configureNextDeviceSynchronization();
        }


    }

    /**
     * Countdown in progress. The per-second task sends PRE_ALARM_TIMEOUT when the countdown runs
     * out, and the user can RESET before that.
     */
    private final class PreAlarmState extends State {
        SignallingRequest process(Request request) {
            SignallingRequest signallingRequest = SignallingRequest.SIGNAL_NO_OP;

            switch (request) {
                // The countdown is finished: the machine moves to DELIVERING_ALARM, the engine
                // sends the alarm and the time-to-live starts. The result stays SIGNAL_NO_OP, so
                // listeners learn of delivering only through requestState.
                case PRE_ALARM_TIMEOUT:
                    StatisticController.incrementStatistic(context, "AlarmCounter");
                    // This runs on the timer's own thread. Cancelling a Timer from inside its task
                    // lets the current run finish and stops later ones.
                    stopTimer();
                    setState(AlarmStateKey.DELIVERING_ALARM);
                    alarmingEffects.set_time_index(0);
                    currentAlarmingEngine.alarm();
                    registerAlarmTimeoutTimer();
                    break;

                case RESET:
                    StatisticController.incrementStatistic(context, "AlarmResetCounter");
                    RuntimeController.getInstance().turnOnScreen();
                    setState(AlarmStateKey.IDLE);
                    currentAlarmingEngine.resetAlarm();
                    alarmingEffects.set_time_index(0);
                    // Only the pre-alarm effects are reset here, unlike AlarmState, which calls
                    // alarmingEffects.reset.
                    alarmingEffects.resetPreAlarm();
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_NORMAL;
                    cancelAlarmTimeoutTimer();
                    break;

                // The countdown ends here, so no alarm follows the listeners' NoAlarm.
                case NOT_AUTHORIZED:
                    setState(AlarmStateKey.IDLE);
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_NOT_AUTHORIZED;
                    cancelAlarmTimeoutTimer();
                    break;
            }
            return signallingRequest;
        }

        void onEnterState() {
            RuntimeController.getInstance().turnOnScreen();
        }


    }

    /**
     * Waiting for the engine's delivery result; the callbacks move the machine to ALARM or
     * IDLE_ALARM_NOT_DELIVERED, or resend through the other engine.
     */
    private final class DeliveringAlarmState extends State {
        SignallingRequest process(Request request) {
            SignallingRequest signallingRequest = SignallingRequest.SIGNAL_NO_OP;

            switch (request) {
                // The timeout alarm is left running here, so the alarm's time-to-live still limits
                // how long it stays in ALARM.
                case ALARM_DELIVERED:
                    setState(AlarmStateKey.ALARM);
                    signallingRequest = SignallingRequest.SIGNAL_ALARM;
                    break;

                case ALARM_NOT_DELIVERED:
                    setState(AlarmStateKey.IDLE_ALARM_NOT_DELIVERED);
                    alarmingEffects.set_time_index(0);
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_ALARM_NOT_DELIVERED;
                    cancelAlarmTimeoutTimer();
                    alarmingEffects.alarmNotDelivered();
                    break;
                // Stays in this state without signalling; the call goes to whichever engine is
                // current, which after a portal failure is SMS.
                case RESEND_ALARM:
                    currentAlarmingEngine.alarm();
                    break;

                case ALARM_REJECTED:
                    setState(AlarmStateKey.IDLE_ALARM_NOT_DELIVERED);
                    alarmingEffects.set_time_index(0);
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_ALARM_NOT_DELIVERED;
                    cancelAlarmTimeoutTimer();
                    alarmingEffects.alarmRejected();
                    break;

                case RESET:
                    StatisticController.incrementStatistic(context, "AlarmResetCounter");
                    RuntimeController.getInstance().turnOnScreen();
                    setState(AlarmStateKey.IDLE);
                    currentAlarmingEngine.resetAlarm();
                    alarmingEffects.set_time_index(0);
                    alarmingEffects.resetPreAlarm();
                    signallingRequest = SignallingRequest.SIGNAL_NO_ALARM_NORMAL;
                    cancelAlarmTimeoutTimer();
                    break;
            }
            return signallingRequest;
        }


    }

    /**
     * Also used for IDLE_ALARM_NOT_DELIVERED, so a new alarm can start after a failed delivery
     * exactly as from IDLE.
     */
    private class IdleState extends State {
        SignallingRequest process(Request request) {
            SignallingRequest signallingRequest = SignallingRequest.SIGNAL_NO_OP;

            switch (request) {
                case PRE_ALARM:
                    RuntimeController.getInstance().debugLog(TAG, "PRE_ALARM requested in IDLE state");

                    // A fresh id for each countdown; earlier ids stop matching remote resets.
                    alarmId = UUID.randomUUID();

                    RuntimeController.getInstance().debugLog(TAG, String.format("Assigned new AlarmId: %s", alarmId));

                    setState(AlarmStateKey.PRE_ALARM);
                    currentAlarmingEngine.preAlarm(alarmId);
                    Calendar calendar = Calendar.getInstance();

                    preAlarmActivatedDate = calendar.getTime();

                    AlarmConfiguration alarmingConfig = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
                    // The timeout is configured in seconds: 10 seconds gives 10000 ms, so
                    // futureAlarmActiveDate is the activation time plus 10 seconds.
                    int timeOutMS = alarmingConfig.getPreAlarmTimeoutInSeconds() * 1000;

                    calendar.add(Calendar.MILLISECOND, timeOutMS);

                    futureAlarmActiveDate = calendar.getTime();

                    signallingRequest = SignallingRequest.SIGNAL_PRE_ALARM;

                    // Traced with 10000 ms: the first tick runs at delay 0 and lowers it to 9000;
                    // the tenth tick brings it to 0. The eleventh, about 10 seconds in, sees 0 and
                    // fires PRE_ALARM_TIMEOUT.
                    preAlarmTimeoutCounter = timeOutMS;

                    alarmingEffects.set_time_index(0);
                    startTimer();
                    break;

                // A reset while idle only stops any leftover timer and restarts the effects;
                // listeners get no signal.
                case RESET:
                    stopTimer();
                    alarmingEffects.set_time_index(0);
                    break;
            }
            return signallingRequest;
        }

        /**
         * Entering IDLE (or IDLE_ALARM_NOT_DELIVERED) releases the screen wakelock, stops the
         * countdown timer and reschedules the synchronization with the normal interval.
         */
        void onEnterState() {
            RuntimeController.getInstance().releaseScreenWakelock();
            stopTimer();
            configureNextDeviceSynchronization();
        }
    }


    /**
     * Inputs to the state machine; each state reacts to its own subset and ignores the rest.
     */
    private enum Request {
        GOT_CONFIGURATION,
        PRE_ALARM,
        PRE_ALARM_TIMEOUT,
        RESET,
        REMOTE_RESET,
        ALARM_DELIVERED,
        ALARM_NOT_DELIVERED,
        ALARM_REJECTED,
        RESEND_ALARM,
        NOT_AUTHORIZED
    }

    /**
     * Results of a transition, which signalStateListeners maps onto listener callbacks;
     * SIGNAL_NO_OP means nobody is told.
     */
    private enum SignallingRequest {
        SIGNAL_NO_OP,
        SIGNAL_NO_ALARM_NORMAL, // The signal with request reason: NORMAL
        SIGNAL_PRE_ALARM,
        SIGNAL_NO_ALARM_NOT_AUTHORIZED, // The signal with request reason: NOT_AUTHORIZED
        SIGNAL_NO_ALARM_ALARM_NOT_DELIVERED, // The signal with request reason: ALARM_NOT_DELIVERED
        SIGNAL_ALARM,
    }

    /**
     * Keys into stateMap; requestState reports each one to listeners differently.
     */
    private enum AlarmStateKey {
        NO_CONFIGURATION,
        IDLE,
        PRE_ALARM,
        DELIVERING_ALARM,
        ALARM,
        IDLE_ALARM_NOT_DELIVERED,
    }

    /**
     * Base of the states. The helpers act on the facade's shared timers and on currentState, and
     * they run under stateLock when reached through processRequest.
     */
    private abstract class State {
        void onEnterState() {
        }

        abstract SignallingRequest process(Request request);

        /**
         * Runs onEnterState at most once per processRequest, for the state in place after process.
         */
        void postProcess() {
            if (stateChanged) {
                RuntimeController.getInstance().debugLog(TAG, String.format("onEnterState: %s", currentState));
                stateMap.get(currentState).onEnterState();
                stateChanged = false;
            }
        }

        /**
         * Does nothing before the first timeout is scheduled; afterwards it cancels the last
         * PendingIntent built by registerAlarmTimeoutTimer.
         */
        protected void cancelAlarmTimeoutTimer() {
            if (alarmTimeoutIntent != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(alarmTimeoutIntent);
            }
        }

        /**
         * A cancelled Timer cannot schedule new tasks, so each countdown gets a new Timer; the
         * first tick runs immediately and later ticks follow every 1000 ms at a fixed rate.
         */
        protected void startTimer() {
            if (timerEverySecond != null) {
                stopTimer();
            }

            timerEverySecond = new Timer();
            timerEverySecond.scheduleAtFixedRate(new PreAlarmEverySecondTask(), 0, 1000);
        }

        protected void stopTimer() {
            if (timerEverySecond != null) {
                timerEverySecond.cancel();
                timerEverySecond.purge();
                timerEverySecond = null;
            }
        }

        /**
         * Setting the same state again does not mark a change, so onEnterState runs only on real
         * transitions.
         */
        protected void setState(AlarmStateKey newState) {
            if (currentState != newState) {
                stateChanged = true;
                RuntimeController.getInstance().debugLog(TAG, "Set state to " + newState);
            }

            currentState = newState;
        }
    }

    /**
     * Drives the countdown once per second on the timer thread and calls the effects on every
     * tick.
     */
    private class PreAlarmEverySecondTask extends TimerTask {

        @Override
        public void run() {
            // Snapshot of the state, so the effects see either the state before this tick or the
            // state right after the timeout was processed.
            AlarmStateKey currentStateInTask = currentState;

            // TIMEOUT_PROCESSED is unboxed to int for the comparison, so this fires once when the
            // counter reaches zero or below.
            if (preAlarmTimeoutCounter != TIMEOUT_PROCESSED && preAlarmTimeoutCounter <= 0) {
                // set to TIMEOUT_PROCESSED to only execute once...
                preAlarmTimeoutCounter = TIMEOUT_PROCESSED;

                RuntimeController.getInstance().debugLog(TAG, "Start processing PRE_ALARM_TIMEOUT");

                processRequest(Request.PRE_ALARM_TIMEOUT);

                RuntimeController.getInstance().debugLog(TAG, "Einde processing PRE_ALARM_TIMEOUT");

                currentStateInTask = currentState;
            }

            // On the tick that fires the timeout, the effects get the new state name, usually
            // DELIVERING_ALARM.
            alarmingEffects.alarm_every_second(currentStateInTask.toString());

            // Once the counter is 0 or the sentinel it stays there, so the timeout cannot fire
            // twice.
            if (preAlarmTimeoutCounter > 0) {
                // only count down while the timeout has not been processed yet
                preAlarmTimeoutCounter -= 1000;
            }

            RuntimeController.getInstance().debugLog(TAG, "Pre alarm timeout Counter: " + preAlarmTimeoutCounter);
        }
    }
}
