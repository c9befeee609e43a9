/*
 * Superstate whose transitions are inherited by every state configured under GLOBAL, directly or
 * through PAIRING. It maps RESET to INIT, UNPAIR to UNPAIRING, BLUETOOTH_BROKEN to
 * BLUETOOTH_BROKEN, and BLUETOOTH_DISABLED to NO_BLUETOOTH. Its own entry and exit do nothing.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;

import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class Global extends State {
	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.GLOBAL;
	}

	@Override
	public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig
                .permit(PeripheralEngineTrigger.RESET, PeripheralEngineState.INIT)
                .permit(PeripheralEngineTrigger.UNPAIR, PeripheralEngineState.UNPAIRING)
                .permit(PeripheralEngineTrigger.BLUETOOTH_BROKEN, PeripheralEngineState.BLUETOOTH_BROKEN)
                .permitIf(PeripheralEngineTrigger.BLUETOOTH_DISABLED, PeripheralEngineState.NO_BLUETOOTH,
                        new FuncBoolean() {
                    @Override
                    public boolean call() {
                        // This guard is false while in BLUETOOTH_BROKEN, so BLUETOOTH_DISABLED
                        // cannot move the engine from there to NO_BLUETOOTH; that state is left
                        // only through its own triggers or the other GLOBAL ones.
                        return !Global.this.peripheralEngine.getStateEngine().isInState(PeripheralEngineState.BLUETOOTH_BROKEN);
                    }
                });
	}

	@Override
	public void onEntry(UUID key) {
	}

	@Override
	public void onExit(UUID key) {
	}
}
