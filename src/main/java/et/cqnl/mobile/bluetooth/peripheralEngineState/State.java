package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.PeripheralEngine;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

/**
 * Base for every engine state. Each subclass registers entry and exit hooks for its own enum value
 * and adds its transitions in configure.
 */
public abstract class State {
    private static final String TAG = "State";
    /**
     * Static, so it is shared by all states, as is its lock. A fresh id on each entry lets delayed
     * tasks check whether the entry that started them is still the current one.
     */
    private static UUID lastStateId;
    protected PeripheralEngine peripheralEngine;
    private static Object stateLock = new Object();

    abstract public PeripheralEngineState getState();

    public final void initialize(final PeripheralEngine peripheralEngine, StateMachineConfig<PeripheralEngineState, PeripheralEngineTrigger> config) {
        this.peripheralEngine = peripheralEngine;

        Action onEntry = new Action() {
            @Override
            public void doIt() {
                // Lock and state debug info, so it's in one block
                synchronized (stateLock) {
                    lastStateId = UUID.randomUUID();

                    RuntimeController.getInstance().debugLog(TAG, String.format("Entered state: %s (%s)", peripheralEngine.getStateEngine().getState(), lastStateId));

                    peripheralEngine.notifyConnectionStateToUser();
                    // Updated before signalInfoChanged so listeners see the new state key.
                    peripheralEngine.getPeripheralInfo().stateKey = getState().toString();
                    peripheralEngine.signalInfoChanged();

                    onEntry(lastStateId);
                }
            }
        };

        Action onExit = new Action() {
            @Override
            public void doIt() {
                // Lock and state debug info, so it's in one block
                synchronized (stateLock) {
                    // lastStateId still holds the exiting entry's id, because a new id is assigned
                    // only on the next entry.
                    RuntimeController.getInstance().debugLog(TAG, String.format("Exited state: %s (%s)", peripheralEngine.getStateEngine().getState(), lastStateId));

                    onExit(lastStateId);
                }
            }
        };

        // The subclass adds its substate and permits to the configuration that already carries
        // these hooks.
        configure(config.configure(getState()).onEntry(onEntry).onExit(onExit));
    }

    abstract protected void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> config);

    protected void onEntry(UUID stateId) {}

    protected void onExit(UUID stateId) {}

    /**
     * Reference comparison is enough, because callers get the same UUID object that was stored on
     * entry.
     */
    protected boolean isCurrentStateId(UUID stateId) {
        synchronized (stateLock) {
            return lastStateId == stateId;
        }
    }
}
