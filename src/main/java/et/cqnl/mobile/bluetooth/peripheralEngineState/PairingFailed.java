/*
 * Brief substate of PAIRING that counts the failed pairing on entry and at once fires NEXT_STATE
 * to go to IDLE.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.StatisticController;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class PairingFailed extends State {

	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.PAIRING_FAILED;
	}

	@Override
	public void configure(
			StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig
		.substateOf(PeripheralEngineState.PAIRING)
		.permit(PeripheralEngineTrigger.NEXT_STATE,
				PeripheralEngineState.IDLE);

	}

	@Override
	public void onEntry(UUID key) {
		StatisticController.incrementStatistic(RuntimeController.getInstance().getApplicationContext(), "PairFailedCounter");
		// Firing from onEntry means the engine never rests here; NEXT_STATE is the only transition
		// added to those inherited from PAIRING and GLOBAL.
		this.peripheralEngine.trigger(PeripheralEngineTrigger.NEXT_STATE);
	}

	@Override
	public void onExit(UUID key) {
	}
}
