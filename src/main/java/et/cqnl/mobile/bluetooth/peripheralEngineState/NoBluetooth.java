/*
 * State for a disabled adapter. On entry it starts a timer that checks the adapter every 10
 * seconds, first after 10 seconds. Once the adapter is on, it fires BLUETOOTH_ENABLED, which leads
 * to IDLE. Leaving the state cancels the timer.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class NoBluetooth extends State {
	private static final String TAG = "NoBluetooth";

	private static final int CHECK_BLUETOOTH_INTERVAL_IN_SECONDS = 10;
	
	private Timer timer;

	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.NO_BLUETOOTH;
	}

	@Override
	public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig.substateOf(PeripheralEngineState.GLOBAL)
		.permit(PeripheralEngineTrigger.BLUETOOTH_ENABLED, PeripheralEngineState.IDLE);
	}

	@Override
	public void onEntry(UUID key) {
		this.timer = new Timer();
		// The task runs on the Timer's thread; onExit must cancel it, or polling would go on after
		// the state is left.
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				checkBluetooth();
			}
		}, CHECK_BLUETOOTH_INTERVAL_IN_SECONDS * 1000, CHECK_BLUETOOTH_INTERVAL_IN_SECONDS * 1000);
	}

	@Override
	public void onExit(UUID key) {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	private void checkBluetooth() {
		// Polls the adapter in case the bluetooth enabled event was not received.
		if (this.peripheralEngine.getBluetoothAdapter().isEnabled()) {
			// This trigger leaves the state, so onExit cancels the timer from inside its own task;
			// java.util.Timer lets that run finish and starts no more.
			this.peripheralEngine.trigger(PeripheralEngineTrigger.BLUETOOTH_ENABLED);
			RuntimeController.getInstance().warningLog(TAG, "Bluetooth enabling not detected by intent, enabling this anyhow.");
		}
	}
}
