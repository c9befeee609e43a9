/*
 * Process-wide registry that fans user interface events out to listeners. Adding, removing and
 * firing all lock the same instance, so these calls never interleave.
 */
package et.cqnl.cqmobile.events;

import et.cqnl.cqmobile.util.RuntimeController;

import java.util.ArrayList;
import java.util.List;

public class UserInterfaceEventController {
    private static UserInterfaceEventController instance = new UserInterfaceEventController();
    private List<IUserInterfaceEventListener> listeners;
    private static final String TAG = "UserInterfaceEventController";

    public static UserInterfaceEventController getInstance() {
        return instance;
    }

    private UserInterfaceEventController() {
        listeners = new ArrayList<>();
    }

    synchronized public void addListener(IUserInterfaceEventListener listener) {
        RuntimeController.getInstance().debugLog(TAG, "Event listener added");
        // Duplicates are kept, so a listener added twice is notified twice until it is removed
        // twice.
        listeners.add(listener);
    }

    synchronized public void removeListener(IUserInterfaceEventListener listener) {
        RuntimeController.getInstance().debugLog(TAG, "Event listener removed");
        listeners.remove(listener);
    }

    synchronized public void fireEvent(UserInterfaceEventName name) {
        RuntimeController.getInstance().debugLog(TAG, String.format("Event '%s' fired for %s listeners", name, listeners.size()));

        // Listeners run in the order they were added, on the caller's thread, while the lock is
        // held. handleEvent must not add or remove listeners, because that would change the list
        // during this loop.
        for(IUserInterfaceEventListener listener : listeners) {
            listener.handleEvent(name);
        }
    }
}
