/*
 * Starting state that does nothing on entry or exit and leaves only on INITIALIZED, going to IDLE.
 * It is not a GLOBAL substate, so RESET, UNPAIR and the Bluetooth triggers are not accepted here.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class Init extends State {
    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.INIT;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
        stateMachineConfig.permit(PeripheralEngineTrigger.INITIALIZED, PeripheralEngineState.IDLE);
    }

    @Override
    public void onEntry(UUID key) {
    }

    @Override
    public void onExit(UUID key) {
    }
}
