/*
 * Keeps one alarming engine per type in a static map shared across the process, so engines can be
 * looked up anywhere and torn down together.
 */
package et.cqnl.mobile.alarm.engines;

import java.util.HashMap;

public class AlarmingEngineFactory {
	private static HashMap<IAlarming.AlarmingType, IAlarming> stateEngines = new HashMap<IAlarming.AlarmingType, IAlarming>();
	
	/**
	 * Adding a second engine for the same type replaces the first without destroying it.
	 */
	public static void add(IAlarming.AlarmingType type, IAlarming engine) {
		stateEngines.put(type, engine);
	}
	
	public static IAlarming get(IAlarming.AlarmingType type) {
		return stateEngines.get(type);
	}
	
	public static void destroyAll() {
		for(IAlarming engine : stateEngines.values()) {
			engine.destroy();
		}
	}
}
