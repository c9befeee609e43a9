/*
 * Transient state reached after a successful pairing: it saves the paired peripheral's Bluetooth
 * address in the engine's configuration and then fires NEXT_STATE, which moves straight on to
 * CONNECTING.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class PairingSuccess extends State {

    public PairingSuccess() {
        super();
    }

    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.PAIRING_SUCCESS;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> config) {
        config
            .substateOf(PeripheralEngineState.PAIRING)
            .permit(PeripheralEngineTrigger.NEXT_STATE, PeripheralEngineState.CONNECTING);
    }

    @Override
    public void onEntry(UUID stateId) {
        // Pairing is successful, we can configure now
        CQ1Peripheral cq1Peripheral = peripheralEngine.getCq1Peripheral();

        peripheralEngine.getConfiguration().setBluetoothAddress(RuntimeController.getInstance().getApplicationContext(), cq1Peripheral.getAddress());

        // Fired from inside onEntry, so the state is left as soon as the address is saved.
        peripheralEngine.trigger(PeripheralEngineTrigger.NEXT_STATE);
    }

    @Override
    public void onExit(UUID stateId) {

    }
}
