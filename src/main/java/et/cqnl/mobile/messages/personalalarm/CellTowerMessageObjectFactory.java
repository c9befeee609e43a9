/*
 * Creates a new empty CellTower, used by CellTowerScanSnapshot when its cellTower list goes
 * through a serializing context.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class CellTowerMessageObjectFactory extends MessageObjectFactory {

    public MessageObject createMessageObject() {
        return new CellTower();
    }

}
