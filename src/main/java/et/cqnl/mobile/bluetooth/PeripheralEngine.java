/*
 * Runs a single engine that drives a CQ-1 Bluetooth button through a stateless4j state machine
 * built from one State object per PeripheralEngineState. Public calls, Bluetooth adapter
 * broadcasts and CQ-1 listener events all reach the machine through the synchronized trigger
 * method. The State objects receive this engine and call back into it through its getters and
 * setters. Device details from the peripheral are written into a shared PeripheralInfo and pushed
 * to the registered callback. INITIALIZED is fired only after both an alarming facade and a
 * configuration have been set while the machine is still in INIT.
 */
package et.cqnl.mobile.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action2;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.util.BluetoothLETools;
import et.cqnl.cqmobile.util.ResourceTools;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.cqmobile.util.SoundManager;
import et.cqnl.mobile.alarm.AlarmingFacade;
import et.cqnl.mobile.alarm.StatisticController;
import et.cqnl.mobile.bluetooth.CQ1.CQ1ButtonAction;
import et.cqnl.mobile.bluetooth.CQ1.CQ1CommonData;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Configuration;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.CQ1.ICQ1PeripheralListener;
import et.cqnl.mobile.bluetooth.peripheralEngineState.BluetoothBroken;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Connected;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Connecting;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Disconnecting;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Global;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Idle;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Init;
import et.cqnl.mobile.bluetooth.peripheralEngineState.NoBluetooth;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Pairing;
import et.cqnl.mobile.bluetooth.peripheralEngineState.PairingFailed;
import et.cqnl.mobile.bluetooth.peripheralEngineState.PairingRunning;
import et.cqnl.mobile.bluetooth.peripheralEngineState.PairingSuccess;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Scanning;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Sleep;
import et.cqnl.mobile.bluetooth.peripheralEngineState.State;
import et.cqnl.mobile.bluetooth.peripheralEngineState.Unpairing;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.configuration.cq.PeripheralConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class PeripheralEngine implements ICQ1PeripheralListener {

    private static final String TAG = "PeripheralEngine";
    /**
     * Receives the alarm and reset requests from button presses; together with configuration it
     * gates the INITIALIZED trigger.
     */
    private AlarmingFacade alarmingFacade = null;
    private PeripheralConfiguration configuration = null;
    private PeripheralCallback peripheralCallback = null;
    /**
     * Mutable record shared with the callback by reference; pair(), updateConfig and the CQ-1
     * events update its fields, and signalInfoChanged then pushes it.
     */
    private PeripheralInfo peripheralInfo = new PeripheralInfo();
    /**
     * Set through setCQ1Manager; stoppair stops it and clears it to null.
     */
    private CQ1Manager pairingManager = null;
    /**
     * Null when no CQ-1 is held; disconnectCq1Peripheral closes and clears it, and setLedEffect
     * does nothing while it is null.
     */
    private CQ1Peripheral cq1Peripheral = null;
    /**
     * Built in setupStateMachine and starting in INIT; fires made by this class go through the
     * synchronized trigger, so calls from the broadcast receiver and from other threads are
     * serialized.
     */
    private StateMachine<PeripheralEngineState, PeripheralEngineTrigger> peripheralStateEngine;

    // Singleton peripheral engine instance.
    private static PeripheralEngine peripheralEngineInstance = null;

    // Is set to true when a Bluetooth reset is needed.
    private boolean enableBluetoothOnDisabled = false;

    // Connection state and sound notification
    private boolean connectionSoundState = false;
    /**
     * Both sounds are preloaded by prepareConnectionStateNotifications and played on the
     * notification stream under the "Peripheral" sound-manager tag.
     */
    private final Uri CONNECTED_SOUND = ResourceTools.getUri(R.raw.connected);
    private final Uri DISCONNECTED_SOUND = ResourceTools.getUri(R.raw.disconnected);
    private final int CONNECTION_SOUND_STREAM_TYPE = AudioManager.STREAM_NOTIFICATION;
    private final String SOUND_MANAGER_TAG = "Peripheral";
    /**
     * Created and registered in setupBluetoothDeviceReceiver with the engine's context.
     */
    private BroadcastReceiver bluetoothDeviceReceiver;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * The Bluetooth state receiver calls trigger(), which needs peripheralStateEngine, so it is
     * registered after setupStateMachine() has run.
     */
    public PeripheralEngine (Context context) {
        this.context = context;
        // The adapter is looked up once here and reused by the enable, disable and reset methods.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        prepareConnectionStateNotifications();
        setupStateMachine();
        setupBluetoothDeviceReceiver();
    }

    /**
     * Lazily creates the one engine; only the context passed on the first call is kept, and
     * contexts passed on later calls are ignored.
     */
    public static PeripheralEngine getInstance (Context context) {
        if (peripheralEngineInstance == null) {
            peripheralEngineInstance = new PeripheralEngine(context);
        }
        return peripheralEngineInstance;
    }

    /**
     * Each State object adds its own configuration to the shared StateMachineConfig and receives
     * this engine, so states can call back into it; the machine is built only after all fifteen
     * states have been initialized.
     */
    private void setupStateMachine () {
        RuntimeController.getInstance().debugLog(TAG, "Setting up state machine");
        StateMachineConfig<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig =
                new StateMachineConfig<>();

        // Setup each state in the state machine
        List<State> states = new ArrayList<>();
        states.add(new BluetoothBroken());
        states.add(new Connected());
        states.add(new Connecting());
        states.add(new Disconnecting());
        states.add(new Global());
        states.add(new Idle());
        states.add(new Init());
        states.add(new NoBluetooth());
        states.add(new Pairing());
        states.add(new PairingFailed());
        states.add(new PairingSuccess());
        states.add(new PairingRunning());
        states.add(new Scanning());
        states.add(new Sleep());
        states.add(new Unpairing());

        for (State state : states) {
            state.initialize(this, stateMachineConfig);
        }

        // Create peripheral state machine with the config
        peripheralStateEngine = new StateMachine<>(PeripheralEngineState.INIT, stateMachineConfig);
        // An unchecked trigger that the current state does not permit is logged as an error and
        // ignored here, instead of being thrown back to the caller.
        peripheralStateEngine.onUnhandledTrigger(new Action2<PeripheralEngineState,
                PeripheralEngineTrigger>() {
            @Override
            public void doIt(PeripheralEngineState peripheralEngineState,
                             PeripheralEngineTrigger peripheralEngineTrigger) {
                RuntimeController.getInstance().errorLog(TAG,
                        String.format("No valid leaving transitions are permitted from state '%s' " +
                                "for trigger '%s'. Ignoring the trigger.",
                                peripheralEngineState, peripheralEngineTrigger));
            }
        });

        RuntimeController.getInstance().debugLog(TAG, "State machine setup");
    }

    //-----------------------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------------------

    public void trigger (PeripheralEngineTrigger trigger) {
        // Fires unconditionally; if the current state has no transition for the trigger, the
        // unhandled-trigger handler logs an error.
        trigger(trigger, false);
    }

    // Triggers the peripheral engine, only firing if the current state can be transitioned if check is true.
    public synchronized void trigger (PeripheralEngineTrigger trigger,
                                      boolean checkAndFire) {

        RuntimeController.getInstance().debugLog(TAG,
                String.format("Trigger: %s in state %s", trigger, peripheralStateEngine.getState()));

        // With checkAndFire true, a trigger the current state cannot take is skipped with only the
        // debug line above; with false it is always fired and any rejection goes to the
        // unhandled-trigger handler. For example, a checked DISCONNECT in a state that does not
        // permit it produces no error log.
        boolean fire = !checkAndFire || peripheralStateEngine.canFire(trigger);
        if (fire) {
            peripheralStateEngine.fire(trigger);
        }
    }

    /**
     * Called from both setters, so the setup order does not matter: whichever of the facade or the
     * configuration arrives second fires INITIALIZED. It fires only while still in INIT, so later
     * setter calls do not fire it again.
     */
    private void verifyInitialization () {
        if (alarmingFacade != null && configuration != null &&
                peripheralStateEngine.isInState(PeripheralEngineState.INIT)) {
            trigger(PeripheralEngineTrigger.INITIALIZED);
        }
    }

    /**
     * Pushes the shared PeripheralInfo object itself; does nothing until setPluginCallBack has
     * supplied a callback.
     */
    public void signalInfoChanged() {
        if (peripheralCallback != null) {
            peripheralCallback.signalStateChange(peripheralInfo);
        }
    }

    // Disconnect connected CQ-1 devices
    public void disconnectCq1Peripheral() {
        if (cq1Peripheral != null) {
            RuntimeController.getInstance().debugLog(TAG,
                    "A cq1 peripheral was found. Disconnecting/ closing it.");
            // The reference is dropped after disconnecting so that later calls see no peripheral.
            cq1Peripheral.disconnect();
            cq1Peripheral = null;
        } else {
            RuntimeController.getInstance().debugLog(TAG,
                    "No connected CQ-1 found, triggering disconnect.");
        }

        // Fired in both branches and checked, so it only moves the machine when the current state
        // accepts DISCONNECTED.
        trigger(PeripheralEngineTrigger.DISCONNECTED, true);
    }

    // Check for any unexpected connected CQ-1 devices
    public void checkConnectedCQ1s () {
        RuntimeController.getInstance().debugLog(TAG,
                "Checking for any unexpected CQ-1 connected devices.");

        // Lists every device the system reports as connected over GATT, not only this engine's
        // peripheral.
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(
                BluetoothProfile.GATT);
        for (int i = 0; i < connectedDevices.size(); i++) {
            BluetoothDevice device = connectedDevices.get(i);
            // Matches the name exactly, and a null name simply does not match; the first match
            // fires an unchecked BLUETOOTH_BROKEN and the loop stops, so several matches still
            // fire it once.
            if ("CQ-1".equals(device.getName())) {
                RuntimeController.getInstance().errorLog(TAG,
                        String.format("Unexpected connected device CQ-1 found (%s)",
                                device.getAddress()));
                trigger(PeripheralEngineTrigger.BLUETOOTH_BROKEN);
                break;
            }
        }
    }

    private void prepareConnectionStateNotifications() {
        SoundManager.prepareResourceMediaPlayers(
                new Uri[]{DISCONNECTED_SOUND, CONNECTED_SOUND},
                CONNECTION_SOUND_STREAM_TYPE, SOUND_MANAGER_TAG);
    }

    public void notifyConnectionStateToUser() {
        // configuration must already be set here. connectionSoundState remembers which sound
        // played last, so each sound plays only on a change: reaching CONNECTED twice plays the
        // connected sound once, and the disconnected sound can only play after a connected one.
        if (configuration.getNotifyConnectionStateChange()) {
            if (peripheralStateEngine.getState() == PeripheralEngineState.CONNECTED
                    && !connectionSoundState) {
                connectionSoundState = true;
                SoundManager.playSound(CONNECTED_SOUND, CONNECTION_SOUND_STREAM_TYPE,
                        SOUND_MANAGER_TAG, null, null);
            } else if (peripheralStateEngine.getState() != PeripheralEngineState.CONNECTED
                    && connectionSoundState) {
                connectionSoundState = false;
                SoundManager.playSound(DISCONNECTED_SOUND, CONNECTION_SOUND_STREAM_TYPE,
                        SOUND_MANAGER_TAG, null, null);
            }
        }
    }

    public void disconnect() {
        // Checked, so a DISCONNECT request in a state that cannot take it is ignored without an
        // error log.
        trigger(PeripheralEngineTrigger.DISCONNECT, true);
    }

    /**
     * Re-sends the current info on demand, even when nothing has changed.
     */
    public void requestState() {
        signalInfoChanged();
    }

    public void setLedEffect(int ledEffect) {
        if (cq1Peripheral != null) {
            cq1Peripheral.displayLedEffect(ledEffect);
        }
    }

    // Stops a running pairing and cancels it in the state machine.
    public void stoppair() {
        // Acts only during PAIRING_RUNNING with a manager present; the manager is stopped and
        // cleared first, so CANCEL is fired only after pairing has stopped.
        if (peripheralStateEngine.isInState(PeripheralEngineState.PAIRING_RUNNING)) {
            if (pairingManager != null) {
                pairingManager.stop();
                pairingManager = null;
                trigger(PeripheralEngineTrigger.CANCEL, true);
            }
        }
    }

    public void pair () {

        // Don't pair if there's no Bluetooth
        if (peripheralStateEngine.getState() == PeripheralEngineState.NO_BLUETOOTH) {
            return;
        }

        Calendar calCurrentTime = Calendar.getInstance();
        // The deadline is the current time plus the pairing duration in seconds, so a 30-second
        // duration gives a timestamp 30 seconds after this call.
        calCurrentTime.add(Calendar.SECOND, PairingRunning.BLUETOOTH_PAIRING_DURATION_IN_SECONDS);
        peripheralInfo.bluetoothPairingTimeoutTimestamp = calCurrentTime.getTime();
        // configuration must be set before pairing; its address is copied into the shared info.
        peripheralInfo.BluetoothAddress = configuration.getBluetoothAddress();

        // Any held peripheral is closed, and DISCONNECTED is fired if the state permits it, before
        // START_PAIR is fired unchecked.
        disconnectCq1Peripheral();
        trigger(PeripheralEngineTrigger.START_PAIR);
    }

    public void unpair() {
        trigger(PeripheralEngineTrigger.UNPAIR);
    }

    public void resetBluetooth() {
        if (bluetoothAdapter.isEnabled()) {
            // The flag is set before disabling so that the receiver sees it on the STATE_OFF
            // broadcast, turns Bluetooth back on and clears the flag.
            enableBluetoothOnDisabled = true;
            disableBluetooth();
        } else {
            RuntimeController.getInstance().debugLog(TAG, "Didn't reset bluetooth because it wasn't enabled");
        }
    }

    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            RuntimeController.getInstance().debugLog(TAG, "Enabled bluetooth");
        } else {
            RuntimeController.getInstance().debugLog(TAG, "Didn't enable bluetooth because it was already enabled");
        }
    }

    public void disableBluetooth() {
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
            RuntimeController.getInstance().debugLog(TAG, "Disabled bluetooth");
        } else {
            RuntimeController.getInstance().debugLog(TAG, "Didn't disable bluetooth because bluetooth is already disabled");
        }
    }

    // Listen for Bluetooth adapter state changes.
    private void setupBluetoothDeviceReceiver() {
        bluetoothDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                String state_string = BluetoothLETools.bluetoothAdapterToString(state);

                RuntimeController.getInstance().debugLog(TAG,
                        String.format("Bluetooth state broadcast receiver received an intent: %s, state: %s",
                                action, state_string));

                // Part of resetBluetooth: the OFF broadcast after a requested reset switches the
                // adapter back on once. The code below still reports this OFF state as
                // BLUETOOTH_DISABLED, and the later ON broadcast fires BLUETOOTH_ENABLED.
                if (enableBluetoothOnDisabled && state == BluetoothAdapter.STATE_OFF) {
                    enableBluetooth();
                    enableBluetoothOnDisabled = false;
                }

                // Every state other than STATE_ON, including the turning-on and turning-off steps
                // and the ERROR default for a missing extra, is reported as BLUETOOTH_DISABLED;
                // both triggers are checked, so states without these transitions ignore them.
                if (state == BluetoothAdapter.STATE_ON) {
                    trigger(PeripheralEngineTrigger.BLUETOOTH_ENABLED, true);
                } else {
                    trigger(PeripheralEngineTrigger.BLUETOOTH_DISABLED, true);
                }
            } else {
                // ACTION_FOUND is also in the filter below, so discovery results reach this branch
                // and are only logged.
                RuntimeController.getInstance().warningLog(TAG,
                        String.format("Bluetooth state broadcast receiver received an unexpected intent: %s",
                                action));
            }
            }
            };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Every received intent may call trigger, so peripheralStateEngine must already exist when
        // this runs.
        context.registerReceiver(bluetoothDeviceReceiver, filter);
    }

    public void updateConfig(PeripheralConfiguration peripheralConfig) {
        // Always flags an update check, even when the address is unchanged; a new address replaces
        // the one in the shared info, but no trigger is fired and nothing is signalled.
        peripheralInfo.CheckUpdateNeeded = true;
        if (!peripheralConfig.getBluetoothAddress().equals(peripheralInfo.BluetoothAddress)) {
            peripheralInfo.BluetoothAddress = peripheralConfig.getBluetoothAddress();
        }
    }

    //-----------------------------------------------------------------------------------
    // Getters and setters
    //-----------------------------------------------------------------------------------

    public PeripheralInfo getPeripheralInfo() {
        return peripheralInfo;
    }

    public PeripheralEngineState getState() {
        return peripheralStateEngine.getState();
    }

    public StateMachine<PeripheralEngineState, PeripheralEngineTrigger> getStateEngine() {
        return peripheralStateEngine;
    }

    public CQ1Manager getCQ1Manager() {
        return pairingManager;
    }

    public void setCQ1Manager(CQ1Manager pairingManager) {
        this.pairingManager = pairingManager;
    }

    public void setCq1Peripheral(CQ1Peripheral cq1Peripheral) {
        this.cq1Peripheral = cq1Peripheral;
    }

    public CQ1Peripheral getCq1Peripheral() {
        return cq1Peripheral;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public PeripheralConfiguration getConfiguration() {
        return this.configuration;
    }

    // Generates a CQ1Configuration
    public CQ1Configuration getCQ1Configuration() {
        // Starts from the CQ1Configuration defaults; the LED values are overwritten only when both
        // the alarm-press and the reset-press effects exist and each has a "light" entry.
        CQ1Configuration cq1config = new CQ1Configuration();

        // Get the light effect configuration CQ-1
        JSONObject alarmingEffect = ((AlarmConfiguration) Configuration
                .get(ConfigurationComponent.ALARM)).getAlarmingEffectObject("CQ1_ALARM_PRESS");
        JSONObject resettingEffect = ((AlarmConfiguration) Configuration
                .get(ConfigurationComponent.ALARM)).getAlarmingEffectObject("CQ1_RESET_PRESS");

        if (alarmingEffect != null && resettingEffect != null) {
            if (alarmingEffect.has("light")) {
                try {
                    // The int is narrowed to a byte, so values above 127 wrap, for example 200
                    // becomes -56; a non-integer light value is logged and the default stays.
                    cq1config.setDisplayLedOnAlarm((byte) alarmingEffect.getInt("light"));
                } catch (JSONException e) {
                    RuntimeController.getInstance().errorLog(TAG, "Error parsing light effect for alarms", e);
                }
            }

            if (resettingEffect.has("light")) {
                try {
                    cq1config.setDisplayLedOnReset((byte) resettingEffect.getInt("light"));
                } catch (JSONException e) {
                    RuntimeController.getInstance().errorLog(TAG, "Error parsing light effect for resets", e);
                }
            }
        }

        return cq1config;
    }

    public void setAlarmFacade(AlarmingFacade alarmingFacade) {
        this.alarmingFacade = alarmingFacade;
        verifyInitialization();
    }

    public void setConfiguration(PeripheralConfiguration config) {
        this.configuration = config;
        verifyInitialization();
    }

    public void setPluginCallBack(PeripheralCallback pluginCallBack) {
        this.peripheralCallback = pluginCallBack;
    }

    //-----------------------------------------------------------------------------------
    // Application action from peripheral
    //-----------------------------------------------------------------------------------

    @Override
    public void buttonPressed(CQ1ButtonAction buttonAction) {
        // The app's activity is started before the action is handled, passing whether it is
        // already in the foreground.
        RuntimeController.getInstance().startActivity(context,
                RuntimeController.getInstance().isOnForeGround(), false);

        // Presses that arrive before setAlarmFacade do nothing beyond starting the activity;
        // button actions other than ALARM and RESET are ignored.
        if (alarmingFacade != null) {
            // Act on the state change
            switch (buttonAction) {
                case ALARM:
                    alarmingFacade.alarm();
                    break;
                case RESET:
                    alarmingFacade.reset();
                    break;
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // CQ-1 events
    //-----------------------------------------------------------------------------------

    @Override
    public void batteryValueChanged(byte batteryValue) {
        // Stored and pushed at once, so each battery report reaches the callback.
        peripheralInfo.BatteryValue = batteryValue;
        signalInfoChanged();
    }

    @Override
    public void commonDataReceived(CQ1CommonData commonData) {
        // The device's reset counter is recorded as a statistic before the info fields are
        // refreshed.
        StatisticController.setStatistic(context, "CQ1ResetCounter", commonData.getResetCounter());

        peripheralInfo.Manufacturer = commonData.getManufacturer();
        peripheralInfo.PnsnNumber = commonData.getPnsnNumber().trim();
        peripheralInfo.Firmware = commonData.getFirmware();
        peripheralInfo.ModelNumber = commonData.getModelNumber();
        peripheralInfo.SoftwareRev = commonData.getSoftwareRevision();

        // Only the PNSN number is trimmed and persisted into the configuration, so configuration
        // must be set before common data arrives.
        this.configuration.setBluetoothPnsnNumber(context, peripheralInfo.PnsnNumber);
        signalInfoChanged();
    }

    @Override
    public void disconnected(String reason) {
        RuntimeController.getInstance().debugLog(TAG, String.format(
                "CQ-1 peripheral disconnected. Reason: %s.", reason));
        // Checked, so a disconnect report in a state without that transition is dropped without an
        // error log.
        trigger(PeripheralEngineTrigger.DISCONNECTED, true);
    }

    @Override
    public void connected() {
        // Only logs; no trigger is fired here or in connectFailed.
        RuntimeController.getInstance().debugLog(TAG, "CQ-1 peripheral connected");
    }

    @Override
    public void connectFailed() {
        RuntimeController.getInstance().debugLog(TAG, "CQ-1 peripheral connect failed");
    }

}
