/*
 * Creates a new empty GeoLocation through its no-argument constructor, for use as an element
 * factory.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class GeoLocationMessageObjectFactory extends MessageObjectFactory {

    public MessageObject createMessageObject() {
        return new GeoLocation();
    }

}
