/*
 * Creates a new empty Coordinate; CQ5Configuration passes it for the elements of its fence list.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class CoordinateMessageObjectFactory extends MessageObjectFactory {

    public MessageObject createMessageObject() {
        return new Coordinate();
    }

}
