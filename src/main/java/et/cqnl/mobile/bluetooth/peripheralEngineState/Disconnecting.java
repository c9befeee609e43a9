/*
 * State that counts the disconnect and asks the engine to drop its CQ1 peripheral on entry, then
 * waits for DISCONNECTED to return to IDLE.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.StatisticController;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class Disconnecting extends State {
	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.DISCONNECTING;
	}

	@Override
	public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig.substateOf(PeripheralEngineState.GLOBAL)
		.permit(PeripheralEngineTrigger.DISCONNECTED, PeripheralEngineState.IDLE);
	}

	@Override
	public void onEntry(UUID key) {
		StatisticController.incrementStatistic(RuntimeController.getInstance().getApplicationContext(), "CQ1DisconnectCounter");
		// Apart from the GLOBAL triggers, only DISCONNECTED leaves this state, so the engine must
		// report the disconnect for the state to end.
		this.peripheralEngine.disconnectCq1Peripheral();
	}

	@Override
	public void onExit(UUID key) {
	}
}
