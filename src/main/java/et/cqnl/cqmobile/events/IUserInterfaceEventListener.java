/*
 * Callback that UserInterfaceEventController invokes with each fired event name.
 */
package et.cqnl.cqmobile.events;

public interface IUserInterfaceEventListener {
    void handleEvent(UserInterfaceEventName name);
}
