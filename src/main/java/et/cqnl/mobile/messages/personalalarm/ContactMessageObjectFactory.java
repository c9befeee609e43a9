/*
 * Creates a new empty Contact; CQ5Configuration and CQAlertConfiguration pass it for their contact
 * lists.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class ContactMessageObjectFactory extends MessageObjectFactory {

    public MessageObject createMessageObject() {
        return new Contact();
    }

}
