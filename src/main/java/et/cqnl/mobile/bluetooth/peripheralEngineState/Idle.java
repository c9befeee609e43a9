/*
 * Resting state that decides the next step on entry. It drops any CQ1 peripheral and has the
 * engine check connected CQ1s. It then fires BLUETOOTH_DISABLED if the adapter is off, or CONNECT,
 * leading to SCANNING, if a Bluetooth address is configured. With no address it stays here until
 * START_PAIR moves it to PAIRING_RUNNING.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class Idle extends State {
    @Override
    public PeripheralEngineState getState() {
        return PeripheralEngineState.IDLE;
    }

    @Override
    public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
        stateMachineConfig.substateOf(PeripheralEngineState.GLOBAL)
                .permit(PeripheralEngineTrigger.CONNECT, PeripheralEngineState.SCANNING)
                .permit(PeripheralEngineTrigger.START_PAIR, PeripheralEngineState.PAIRING_RUNNING);

    }

    @Override
    public void onEntry(UUID key) {
        this.peripheralEngine.disconnectCq1Peripheral();

        this.peripheralEngine.checkConnectedCQ1s();
        if (!this.peripheralEngine.getBluetoothAdapter().isEnabled()) {
            this.peripheralEngine.trigger(PeripheralEngineTrigger.BLUETOOTH_DISABLED);
        } else {
            // Copies the configured address into the shared peripheral info on every entry, so a
            // changed configuration takes effect. The address must not be null, because isEmpty is
            // called on it.
            this.peripheralEngine.getPeripheralInfo().BluetoothAddress = this.peripheralEngine.getConfiguration()
                    .getBluetoothAddress();
            if (!this.peripheralEngine.getPeripheralInfo().BluetoothAddress.isEmpty()) {
                this.peripheralEngine.trigger(PeripheralEngineTrigger.CONNECT);
            }
        }
    }

    @Override
    public void onExit(UUID key) {
    }
}
