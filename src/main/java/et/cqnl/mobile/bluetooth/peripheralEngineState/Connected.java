/*
 * State for a live connection. On entry it starts a timer that asks the engine's CQ1 peripheral,
 * if there is one, to switch to slow communication: first after 10 seconds, then every 5 minutes.
 * Leaving the state cancels the timer. Both DISCONNECT and DISCONNECTED lead to DISCONNECTING.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Connected extends State {
	private static final int SLOW_COMMUNICATION_INTERVAL_IN_MINUTES = 5;
	private static final int SLOW_COMMUNICATION_INTERVAL_DELAY_IN_SECONDS = 10;
	private Timer timer;

	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.CONNECTED;
	}

	@Override
	public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig.substateOf(PeripheralEngineState.GLOBAL)
		.permit(PeripheralEngineTrigger.DISCONNECT, PeripheralEngineState.DISCONNECTING)
		.permit(PeripheralEngineTrigger.DISCONNECTED, PeripheralEngineState.DISCONNECTING);
	}

	@Override
	public void onEntry(UUID key) {
		// A new Timer is made on each entry, so onExit must cancel it; otherwise every reconnect
		// would leave one more timer thread repeating the call.
		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Fetched on each tick rather than captured at entry; the null check skips ticks
				// when the engine has no peripheral.
				final CQ1Peripheral cq1Peripheral = Connected.this.peripheralEngine.getCq1Peripheral();
				if (cq1Peripheral != null) {
					cq1Peripheral.setSlowCommunicationSpeed();
				}
			}
		}, SLOW_COMMUNICATION_INTERVAL_DELAY_IN_SECONDS * 1000, SLOW_COMMUNICATION_INTERVAL_IN_MINUTES * 60 * 1000);
	}

	@Override
	public void onExit(UUID key) {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}
}
