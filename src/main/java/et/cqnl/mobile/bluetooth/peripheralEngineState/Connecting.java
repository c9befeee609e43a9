/*
 * State that prepares the CQ1 peripheral and then moves on. On entry it counts the attempt and
 * makes the engine the peripheral's listener. It then sends the configuration and requests common
 * data, the battery value, notifications and the buttons cache, and fires CONNECTED. STATE_TIMEOUT
 * leads to BLUETOOTH_BROKEN and SLEEP leads to SLEEP.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.StatisticController;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.UUID;

public class Connecting extends State {
	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.CONNECTING;
	}

	@Override
	public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig.substateOf(PeripheralEngineState.GLOBAL)
		.permit(PeripheralEngineTrigger.STATE_TIMEOUT, PeripheralEngineState.BLUETOOTH_BROKEN)
		.permit(PeripheralEngineTrigger.CONNECTED, PeripheralEngineState.CONNECTED)
		.permit(PeripheralEngineTrigger.SLEEP, PeripheralEngineState.SLEEP);
	}

	@Override
	public void onEntry(UUID key) {
		StatisticController.incrementStatistic(RuntimeController.getInstance().getApplicationContext(), "CQ1ConnectCounter");
		
		final CQ1Peripheral cq1Peripheral = this.peripheralEngine.getCq1Peripheral();
		if (cq1Peripheral != null) {
			// The listener is set before any request so that replies to the calls below reach the
			// engine.
			cq1Peripheral.setListener(this.peripheralEngine);
			cq1Peripheral.updateCQ1Config();
			cq1Peripheral.getCommonData();
			cq1Peripheral.requestBatteryValue();
			cq1Peripheral.registerNotifications();
			cq1Peripheral.readButtonsCache();
		}
		
		// fire the connected trigger even when there is no cq1 peripheral
		this.peripheralEngine.trigger(PeripheralEngineTrigger.CONNECTED, true);
	}

	@Override
	public void onExit(UUID key) {
	}
}
