/*
 * Searches for and connects to the peripheral whose Bluetooth address the engine already holds. On
 * entry a CQ1Manager is created and stored both in a field and on the engine, a 60 s wake-up alarm
 * is armed, and the search starts. Success moves to CONNECTING; a failure while current fires
 * UNPAIR or CONNECT_FAILED, the latter leading to SLEEP; the alarm broadcast fires
 * SCANNING_TIMEOUT, also leading to SLEEP. onExit stops any search still running and unregisters
 * the timeout receiver.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.CQ1Manager;
import et.cqnl.mobile.bluetooth.CQ1PeripheralFilter;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;
import et.cqnl.util.ISuccessCallback;

import java.util.UUID;

public class Scanning extends State {
    private static final String TAG = "Scanning";
    private static final int BLUETOOTH_SCANNING_DURATION_IN_SECONDS = 60;
    private final String TIMEOUT_INTENT = RuntimeController.getInstance().prefixIntentName("peripheralEngineState.scanningTimeout");
    private BroadcastReceiver timeoutReceiver;
    private PendingIntent timeoutIntent;
    /**
     * The search in progress for this entry; null once it succeeds, fails while current, or the
     * state is left.
     */
    private CQ1Manager cq1Manager;

    public Scanning() {
        super();
    }

    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.SCANNING;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> config) {
        config
            .substateOf(PeripheralEngineState.GLOBAL)
            .permit(PeripheralEngineTrigger.CANCEL, PeripheralEngineState.IDLE)
            .permit(PeripheralEngineTrigger.CONNECT_FAILED, PeripheralEngineState.SLEEP)
            .permit(PeripheralEngineTrigger.SCANNING_TIMEOUT, PeripheralEngineState.SLEEP)
            .permit(PeripheralEngineTrigger.CONNECTED, PeripheralEngineState.CONNECTING);
    }

    @Override
    public void onEntry(final UUID stateId) {
        CQ1PeripheralFilter filter = new CQ1PeripheralFilter();
        // Unlike pairing, the filter matches by the stored address rather than by name.
        filter.address = peripheralEngine.getPeripheralInfo().BluetoothAddress;

        cq1Manager = new CQ1Manager(RuntimeController.getInstance().getApplicationContext(), peripheralEngine.getCQ1Configuration(), 6, new ISuccessCallback<CQ1Peripheral, Boolean>() {
            @Override
            public void success(CQ1Peripheral data) {
                // Cleared before the trigger so onExit, which stops a non-null manager, leaves the
                // manager of the found peripheral running.
                cq1Manager = null;
                peripheralEngine.setCq1Peripheral(data);
                peripheralEngine.trigger(PeripheralEngineTrigger.CONNECTED, true);
            }

            @Override
            public void failed(Boolean shouldUnpair) {
                // The callback can arrive after SCANNING was left, also from a search stopped on
                // that exit while a later entry's search runs. In that case the failure is only
                // logged: it neither clears the later search's manager nor fires a trigger.
                PeripheralEngineState currentState = peripheralEngine.getStateEngine().getState();
                if(currentState == PeripheralEngineState.SCANNING && isCurrentStateId(stateId)) {
                    cq1Manager = null;

                    if(shouldUnpair) {
                        RuntimeController.getInstance().debugLog(TAG, "Connecting to the cq-1 failed permanently, unpairing. This usually happens when the CQ-1 is paired to another device");
                        peripheralEngine.trigger(PeripheralEngineTrigger.UNPAIR);
                    } else {
                        RuntimeController.getInstance().debugLog(TAG, "Connecting to the cq-1 failed temporarily.");
                        peripheralEngine.trigger(PeripheralEngineTrigger.CONNECT_FAILED);
                    }
                } else {
                    RuntimeController.getInstance().debugLog(TAG, String.format("Connect failed in state: %s", currentState));
                }
            }
        });

        // The manager is published on the engine and the alarm armed before FindCQ1AndConnect, so
        // both are in place should a callback arrive during that call.
        peripheralEngine.setCQ1Manager(cq1Manager);
        registerTimeOutTimer();
        cq1Manager.FindCQ1AndConnect(filter);
    }

    @Override
    public void onExit(UUID stateId) {
        // Stopping here ends a search that neither succeeded nor failed while this state was
        // current, such as after CANCEL or SCANNING_TIMEOUT.
        if(cq1Manager != null) {
            cq1Manager.stop();
            cq1Manager = null;
        }

        if (timeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) RuntimeController.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(timeoutIntent);
        }

        // Unregistering and nulling the receiver means the next entry registers a fresh one.
        if (timeoutReceiver != null) {
            RuntimeController.getInstance().getApplicationContext().unregisterReceiver(timeoutReceiver);
            timeoutReceiver = null;
        }
    }

    private void registerTimeOutTimer() {
        Context context = RuntimeController.getInstance().getApplicationContext();

        // The receiver is registered once and kept while the field is non-null; onExit unregisters
        // and clears it.
        if (timeoutReceiver == null) {
            timeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    RuntimeController.getInstance().debugLog(TAG, "Scanning timeout occurred.");
                    // In this state SCANNING_TIMEOUT leads to SLEEP.
                    peripheralEngine.trigger(PeripheralEngineTrigger.SCANNING_TIMEOUT);
                }
            };

            context.registerReceiver(timeoutReceiver, new IntentFilter(TIMEOUT_INTENT));
        }

        // 60 * 1000 = 60 000 ms, added to the wall-clock time for an RTC_WAKEUP alarm that can
        // wake the device.
        int timeout = BLUETOOTH_SCANNING_DURATION_IN_SECONDS * 1000;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same action and request
        // code 0, so an alarm still set with it no longer delivers.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(TIMEOUT_INTENT), PendingIntent.FLAG_CANCEL_CURRENT);

        // From API 19 (KitKat) set() may be deferred and batched by the system, so setExact keeps
        // the 60 s timeout on time; older versions deliver set() exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, pendingIntent);
        }
    }
}
