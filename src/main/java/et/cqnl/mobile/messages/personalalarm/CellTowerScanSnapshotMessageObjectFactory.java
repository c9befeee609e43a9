/*
 * Creates an empty CellTowerScanSnapshot through its no-argument constructor, for code that needs
 * a new instance.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.MessageObject;
import et.cqnl.mobile.messagehandling.MessageObjectFactory;

public final class CellTowerScanSnapshotMessageObjectFactory extends MessageObjectFactory {

    public MessageObject createMessageObject() {
        return new CellTowerScanSnapshot();
    }

}
