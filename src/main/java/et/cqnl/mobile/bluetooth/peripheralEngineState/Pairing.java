/*
 * Parent state for pairing outcomes, under GLOBAL. PAIRING_FAILED and CANCEL both lead to
 * PAIRING_FAILED, and PAIRING_SUCCESS leads to PAIRING_SUCCESS. Entry and exit do nothing, and
 * substates of PAIRING inherit these transitions.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class Pairing extends State {

	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.PAIRING;
	}

	@Override
	public void configure(
			StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig
				.substateOf(PeripheralEngineState.GLOBAL)
				.permit(PeripheralEngineTrigger.PAIRING_FAILED,
						PeripheralEngineState.PAIRING_FAILED)
				.permit(PeripheralEngineTrigger.CANCEL,
						PeripheralEngineState.PAIRING_FAILED)
				.permit(PeripheralEngineTrigger.PAIRING_SUCCESS,
						PeripheralEngineState.PAIRING_SUCCESS);

	}

	@Override
	public void onEntry(UUID key) {
	}

	@Override
	public void onExit(UUID key) {
	}

}
