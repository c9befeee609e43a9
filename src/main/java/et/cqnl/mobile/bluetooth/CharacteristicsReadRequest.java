/*
 * Holds the service UUIDs to search and the characteristic UUID to read. The single-service
 * constructor wraps its UUID in a one-element array, so both constructors store the same shape.
 */
package et.cqnl.mobile.bluetooth;

import java.util.UUID;

public class CharacteristicsReadRequest {
    public UUID[] serviceUUIDs;
    public UUID characteristicsUUID;

    public CharacteristicsReadRequest(UUID serviceUUID, UUID characteristicsUUID) {
        this.serviceUUIDs = new UUID[1];
        this.serviceUUIDs[0] = serviceUUID;
        this.characteristicsUUID = characteristicsUUID;
    }

    public CharacteristicsReadRequest(UUID[] serviceUUIDs, UUID characteristicsUUID) {
        this.serviceUUIDs = serviceUUIDs;
        this.characteristicsUUID = characteristicsUUID;
    }
}
