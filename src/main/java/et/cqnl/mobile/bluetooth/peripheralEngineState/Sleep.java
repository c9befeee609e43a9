/*
 * Waits 60 s on a background Timer, then fires NEXT_STATE to move to IDLE, but only if this entry
 * is still current; onExit cancels a timer not yet fired.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Sleep extends State {
    private static final String TAG = "Sleep";
    /**
     * 60 * 1000L = 60 000 ms before NEXT_STATE fires.
     */
    private static final int SLEEP_TIME_IN_SECONDS = 60;
    private Timer timer;

    public Sleep() {
        super();
    }

    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.SLEEP;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> config) {
        // Reached from Scanning on CONNECT_FAILED or SCANNING_TIMEOUT; the one trigger permitted
        // here is NEXT_STATE to IDLE.
        config
            .substateOf(PeripheralEngineState.GLOBAL)
            .permit(PeripheralEngineTrigger.NEXT_STATE, PeripheralEngineState.IDLE);
    }

    @Override
    public void onEntry(final UUID stateId) {
        RuntimeController.getInstance().debugLog(TAG, "Sleeping...");

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A task that was already running when onExit cancelled the timer must not move
                // another state on.
                if (isCurrentStateId(stateId)) {
                    peripheralEngine.trigger(PeripheralEngineTrigger.NEXT_STATE);
                }
            }
        }, SLEEP_TIME_IN_SECONDS * 1000L);
    }

    @Override
    public void onExit(UUID stateId) {
        // Cancelling discards the scheduled task and ends the Timer's thread; nulling it keeps a
        // second exit from calling cancel again.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
