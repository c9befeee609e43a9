/*
 * Creates an empty GpsLocationSnapshot through its no-argument constructor, for code that needs a
 * new instance.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class GpsLocationSnapshotMessageObjectFactory extends MessageObjectFactory {

    public MessageObject createMessageObject() {
        return new GpsLocationSnapshot();
    }

}
