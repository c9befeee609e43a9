/*
 * Supplies a new, empty Setting each time the creation method is called, so no instance is shared
 * between messages.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class SettingMessageObjectFactory extends MessageObjectFactory
{

      @Override
      public MessageObject createMessageObject()
      {
          return new Setting();
      }
}
