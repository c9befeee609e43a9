/*
 * State for a Bluetooth stack that looks broken. On entry it resets Bluetooth through the engine,
 * but at most once per 30 minutes; otherwise it fires NEXT_STATE and moves straight on to IDLE.
 * The time of the last reset lives in a field of this state object, so the limit holds across
 * entries only while the same object is used. BLUETOOTH_ENABLED also leads to IDLE.
 */
package et.cqnl.mobile.bluetooth.peripheralEngineState;

import com.github.oxo42.stateless4j.StateConfiguration;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.PeripheralEngineState;
import et.cqnl.mobile.bluetooth.PeripheralEngineTrigger;

import java.util.Date;
import java.util.UUID;

public class BluetoothBroken extends State {
	private static final String TAG = "BluetoothBroken";

	private static final int MINIMUM_TIME_BEFORE_RESET_BLUETOOTH_IN_MINUTES = 30;
	private Date bluetoothResetTimestamp;

	@Override
	public PeripheralEngineState getState() {
		return PeripheralEngineState.BLUETOOTH_BROKEN;
	}

	@Override
	public void configure(StateConfiguration<PeripheralEngineState, PeripheralEngineTrigger> stateMachineConfig) {
		stateMachineConfig.substateOf(PeripheralEngineState.GLOBAL)
		.permit(PeripheralEngineTrigger.NEXT_STATE, PeripheralEngineState.IDLE)
		.permit(PeripheralEngineTrigger.BLUETOOTH_ENABLED, PeripheralEngineState.IDLE);
	}

	@Override
	public void onEntry(UUID key) {
		final Date currentTimestamp = new Date();
		final long diffInSeconds = this.bluetoothResetTimestamp != null
				? (currentTimestamp.getTime() - this.bluetoothResetTimestamp.getTime()) / 1000
				: 0;
		
		// The first entry resets at once. An entry 10 minutes later (600 s, not above 1800 s)
		// moves on, while one 31 minutes later (1860 s) resets again and restarts the clock.
		if (this.bluetoothResetTimestamp == null || diffInSeconds > MINIMUM_TIME_BEFORE_RESET_BLUETOOTH_IN_MINUTES * 60)
		{
			this.bluetoothResetTimestamp = new Date();
			RuntimeController.getInstance().errorLog(TAG, "Bluetooth seems to be broken, resetting bluetooth");
			this.peripheralEngine.resetBluetooth();
		}
		else {
			this.peripheralEngine.trigger(PeripheralEngineTrigger.NEXT_STATE);
		}
	}

	@Override
	public void onExit(UUID key) {
	}
}
