/*
 * A single teardown hook, which the engine factory's destroyAll calls on every registered engine.
 */
package et.cqnl.mobile.alarm.engines;

public interface IStoppable {
	public void destroy();
}
