/*
 * Plays the alarm feedback (sounds, vibration and peripheral LED effects) described by JSON effect
 * objects that it reads from the alarm configuration. Repeating phases follow a timeline:
 * alarm_every_second reads the effect at the current time index, then moves the index forward by
 * one or jumps to the "goto" target, and goes back to zero when the phase name changes. Single
 * events such as reset, not delivered or rejected look up an effect by name and play it once. Both
 * paths end in execute, which turns each channel on only when the matching configuration flag
 * allows it.
 */
package et.cqnl.mobile.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.util.ResourceTools;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.cqmobile.util.SoundManager;
import et.cqnl.cqmobile.util.SoundOptions;
import et.cqnl.mobile.bluetooth.PeripheralEngine;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to unify all alarming effects. There are multiple ways
 * of providing feedback to the user on what is happening in the system. This class provides
 * a single interface for invoking those effects.
 */
public final class AlarmingEffects {
	//JSON Constants
	private static final String VIBRATE = "vibrate";
	private static final String SOUND = "sound";
	public static final String LIGHT = "light";
	private static final String GOTO = "goto";

	//Events
	private static final String PRE_ALARM_RESET_EVENT = "PRE_ALARM_RESET";
	private static final String ALARM_RESET_EVENT = "ALARM_RESET";
	private static final String ALARM_NOT_DELIVERED_EVENT = "ALARM_NOT_DELIVERED";
	private static final String ALARM_REJECTED_EVENT = "ALARM_REJECTED";

	private static final String TAG = "AlarmingEffects";
	private static final String SOUND_MANAGER_TAG = TAG;
	private static final int ALARMING_EFFECTS_STREAM_TYPE = AudioManager.STREAM_ALARM;

	public static final int NO_SOUND = -1;
	public final static String CQ1_ALARM_PRESS = "CQ1_ALARM_PRESS";
	public static final String CQ1_RESET_PRESS = "CQ1_RESET_PRESS";

	private Context context = null;
	private Vibrator vibrator = null;
	private PeripheralEngine peripheralEngine = null;

	// State after last sound
	private int timeIndex = 0;
	/**
	 * The integer "sound" in an effect indexes this array. Index 0 is null, so sound 0 plays
	 * nothing, and an index at or past the array length is ignored.
	 */
	private Uri[] soundResources = { null, ResourceTools.getUri(R.raw.everysecond),
			ResourceTools.getUri(R.raw.cqalertalarm), ResourceTools.getUri(R.raw.swoosh),
			ResourceTools.getUri(R.raw.failure) };

	/**
	 * Starts empty, so the first call with any non-empty phase name resets the time index to 0.
	 */
	private String currentAlarmPhase = "";

	/**
	 * The media players for the whole sound table are prepared here, before any effect can play.
	 * The vibrator may be null, and execute checks for that.
	 */
	public AlarmingEffects(Context context) {
		super();
		this.context = context;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		SoundManager.prepareResourceMediaPlayers(soundResources, AlarmingEffects.ALARMING_EFFECTS_STREAM_TYPE, SOUND_MANAGER_TAG);
	}

	/**
	 * Sets where the next alarm_every_second call reads, unless that call passes a different
	 * phase, which resets the index to 0.
	 */
	public void set_time_index(int timeIndex) {
		this.timeIndex = timeIndex;
	}

	public void alarm_every_second(String phase) {
		if(context == null) return;

		try {
			// A new phase always starts its timeline from the beginning. For example, phase A at
			// index 5 followed by a call for phase B reads B at index 0.
			if (!this.currentAlarmPhase.equals(phase)) {
				this.timeIndex = 0;
				this.currentAlarmPhase = phase;
			}
			RuntimeController
					.getInstance()
					.debugLog(TAG, String.format("Alarmeffect %s with time index %s.", phase, this.timeIndex));
			// The configuration is read again on every tick, so a changed timeline applies from
			// the next call.
			AlarmConfiguration ac = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
			JSONObject alarmingEffectObject = ac.getAlarmingEffectObject(phase, this.timeIndex);
			if (alarmingEffectObject != null) {
				RuntimeController.getInstance().debugLog(TAG,
						"Effect played is: " + alarmingEffectObject.toString());
				// A goto makes the timeline loop. If the effect at index 3 holds goto 1, the next
				// call reads index 1 again. If the goto value cannot be read, the catch below logs
				// it and neither the index nor the effect changes.
				if (alarmingEffectObject.has(AlarmingEffects.GOTO)) {
					this.set_time_index(alarmingEffectObject.getInt(AlarmingEffects.GOTO));
				} else {
					this.timeIndex++;
				}
				this.execute(alarmingEffectObject);
			} else {
				// The index moves on even when a slot is empty, so gaps in the timeline pass as
				// silent ticks.
				this.timeIndex++;
				RuntimeController.getInstance().debugLog(TAG, String.format("No effect for %s", phase));
			}
		} catch (JSONException e) {
			RuntimeController.getInstance().errorLog(TAG, "Exception while trying to play " + phase, e);
		}
	}

	public void resetPreAlarm() {
		this.doSingleEvent(AlarmingEffects.PRE_ALARM_RESET_EVENT);
	}

	public void reset() {
		this.doSingleEvent(AlarmingEffects.ALARM_RESET_EVENT);
	}

	public void alarmNotDelivered() {
		this.doSingleEvent(AlarmingEffects.ALARM_NOT_DELIVERED_EVENT);
	}

	public void alarmRejected() {
		this.doSingleEvent(AlarmingEffects.ALARM_REJECTED_EVENT);
	}

	public void onDestroy() {
	}

	/**
	 * Until an engine is set, LED values in effects are ignored.
	 */
	public void setPeripheralEngine(PeripheralEngine peripheralEngine) {
		this.peripheralEngine = peripheralEngine;
	}

	private void execute(JSONObject alarmingEffectObject) {
		// Zero means the channel is off. All three reads share one try block, so if a later read
		// fails, the values already read still play. For example, if sound is read and vibrate
		// throws, the sound plays and light stays 0.
		int sound = 0;
		int vibrate = 0;
		int light = 0;
		AlarmConfiguration ac = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
		try {
			if (alarmingEffectObject.has(AlarmingEffects.SOUND) && ac.getMobileAppSound()) {
				sound = alarmingEffectObject.getInt(AlarmingEffects.SOUND);
			}
			if (alarmingEffectObject.has(AlarmingEffects.VIBRATE) && ac.getMobileAppVibration()) {
				vibrate = alarmingEffectObject.getInt(AlarmingEffects.VIBRATE);
			}
			if (alarmingEffectObject.has(AlarmingEffects.LIGHT) && ac.getMobilePeripheralVisual()) {
				light = alarmingEffectObject.getInt(AlarmingEffects.LIGHT);
			}
		} catch (JSONException e) {
			RuntimeController.getInstance().errorLog(TAG, "JSON exception on: " + alarmingEffectObject.toString(), e);
		}

		// Play the sound
		if(sound > NO_SOUND && this.soundResources.length > sound && this.soundResources[sound] != null) {
			SoundManager.playSound(this.soundResources[sound],
					ALARMING_EFFECTS_STREAM_TYPE,
					SOUND_MANAGER_TAG,
					-1,
					EnumSet.noneOf(SoundOptions.class),
					70,
					null);
		}
		// Perform LED effects
		if(peripheralEngine != null && light != 0) {
			this.peripheralEngine.setLedEffect(light);
		}

		// Vibrate
		if(vibrator != null && vibrate > 0) {
			vibrator.vibrate(vibrate);
		}
	}

	/**
	 * Looks the effect up by event name alone, with no time index. If no effect is configured,
	 * only an error is logged and nothing plays.
	 */
	private void doSingleEvent(String eventName) {
		AlarmConfiguration ac = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
		JSONObject effectObject = ac.getAlarmingEffectObject(eventName);
		if (effectObject != null) {
			RuntimeController.getInstance().debugLog(TAG, String.format("Playing effect: %s", eventName));
			this.execute(effectObject);
		} else {
			RuntimeController.getInstance().errorLog(TAG, String.format("Could not find effect: %s", eventName));
		}
	}
}
