/*
 * Pairing phase of the peripheral engine. On entry it counts a pairing start, starts a CQ1Manager
 * search for a peripheral named "CQ-1" and arms two background timers. A found peripheral is
 * stored on the engine before PAIRING_SUCCESS fires, and PairingSuccess reads it there. At 67 s
 * the manager held by the engine is stopped; at 75 s PAIRING_FAILED fires if this entry is still
 * current.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.StatisticController;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.CQ1Manager;
import et.cqnl.mobile.bluetooth.CQ1PeripheralFilter;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;
import et.cqnl.util.ISuccessCallback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PairingRunning extends State {
    private static final String TAG = "PairingRunning";
    private static final String CQ1_NAME = "CQ-1";
    /**
     * 75 * 1000L = 75 000 ms until PAIRING_FAILED; the manager timeout below is 8 s shorter.
     */
    public static final int BLUETOOTH_PAIRING_DURATION_IN_SECONDS = 75;
    private static final int CQ1_MANAGER_TIMEOUT_IN_SECONDS = 67;
    private Timer pairingTimeoutTimer;
    private Timer cq1ManagerTimeoutTimer;

    public PairingRunning() {
        super();
    }

    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.PAIRING_RUNNING;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> config) {
        // No triggers are permitted here, so PAIRING_SUCCESS and PAIRING_FAILED are resolved
        // through the PAIRING superstate's configuration.
        config.substateOf(PeripheralEngineState.PAIRING);
    }

    @Override
    public void onEntry(final UUID stateId) {
        // Initiate the pairing
        StatisticController.incrementStatistic(RuntimeController.getInstance().getApplicationContext(), "PairStartCounter");
        CQ1Manager cq1Manager = new CQ1Manager(RuntimeController.getInstance().getApplicationContext(), peripheralEngine.getCQ1Configuration(), 1, new ISuccessCallback<CQ1Peripheral, Boolean>() {
            @Override
            public void success(CQ1Peripheral data) {
                // The peripheral is stored before the trigger so PairingSuccess can read its
                // address on entry.
                peripheralEngine.setCq1Peripheral(data);
                peripheralEngine.trigger(PeripheralEngineTrigger.PAIRING_SUCCESS);
            }

            @Override
            public void failed(Boolean data) {
            }
        });

        CQ1PeripheralFilter filter = new CQ1PeripheralFilter();
        filter.name = CQ1_NAME;
        // Registered on the engine before pairing starts, so the 67 s task finds it there to stop
        // and clear.
        peripheralEngine.setCQ1Manager(cq1Manager);
        cq1Manager.startPairing(filter);

        // Fires on the Timer's own thread after 67 * 1000L = 67 000 ms and stops whatever manager
        // the engine holds then, without changing state.
        cq1ManagerTimeoutTimer = new Timer();
        cq1ManagerTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RuntimeController.getInstance().debugLog(TAG, "CQ-1 manager pairing timeout triggered. Stopping cq1manager if still available");

                CQ1Manager cq1Manager = peripheralEngine.getCQ1Manager();
                if(cq1Manager != null) {
                    cq1Manager.stop();
                    peripheralEngine.setCQ1Manager(null);
                }
            }
        }, CQ1_MANAGER_TIMEOUT_IN_SECONDS * 1000L);

        pairingTimeoutTimer = new Timer();
        pairingTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RuntimeController.getInstance().debugLog(TAG, "Pairing timeout triggered.");

                // Timer.cancel in onExit cannot stop a task already running, so the id check keeps
                // a late timeout from failing a later state.
                if (isCurrentStateId(stateId)) {
                    peripheralEngine.trigger(PeripheralEngineTrigger.PAIRING_FAILED);
                }
            }
        }, BLUETOOTH_PAIRING_DURATION_IN_SECONDS * 1000L);
    }

    @Override
    public void onExit(UUID stateId) {
        // Both timers are cancelled on leaving, so neither fires after success or cancellation.
        if(cq1ManagerTimeoutTimer != null) {
            cq1ManagerTimeoutTimer.cancel();
            cq1ManagerTimeoutTimer = null;
        }

        if(pairingTimeoutTimer != null) {
            pairingTimeoutTimer.cancel();
            pairingTimeoutTimer = null;
        }
    }
}
