/*
 * Supplies a new SmartRemoteStatus from its no-argument constructor, so each one starts with an
 * empty identifier and a battery level of 0.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class SmartRemoteStatusMessageObjectFactory extends MessageObjectFactory
{

   @Override
   public MessageObject createMessageObject()
   {
       return new SmartRemoteStatus();
   }
}
