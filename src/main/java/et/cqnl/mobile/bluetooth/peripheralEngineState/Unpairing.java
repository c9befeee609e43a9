/*
 * Wipes the stored pairing: the peripheral configuration's Bluetooth address and number are
 * overwritten with empty strings and the engine's peripheral info is cleared, then UNPAIRED moves
 * on to DISCONNECTING. Scanning fires UNPAIR when a connect fails permanently.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.PeripheralConfiguration;

import java.util.UUID;

public class Unpairing extends State{
    public Unpairing() {
        super();
    }

    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.UNPAIRING;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> config) {
        config
            .substateOf(PeripheralEngineState.GLOBAL)
            .permit(PeripheralEngineTrigger.UNPAIRED, PeripheralEngineState.DISCONNECTING);
    }

    @Override
    public void onEntry(UUID stateId) {
        // The cast assumes the PERIPHERAL component is a PeripheralConfiguration; anything else
        // throws ClassCastException.
        PeripheralConfiguration peripheralConfiguration = (PeripheralConfiguration ) Configuration.get(ConfigurationComponent.PERIPHERAL);
        peripheralConfiguration.setBluetoothAddress(RuntimeController.getInstance().getApplicationContext(), "");
        peripheralConfiguration.setBluetoothPnsnNumber(RuntimeController.getInstance().getApplicationContext(), "");

        // Everything is cleared before the trigger, so DISCONNECTING already sees the cleared
        // values.
        peripheralEngine.getPeripheralInfo().clear();
        peripheralEngine.trigger(PeripheralEngineTrigger.UNPAIRED);
    }

    @Override
    public void onExit(UUID stateId) {

    }
}
