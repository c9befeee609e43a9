/*
 * Holds a display LED byte for alarm and one for reset, plus an advertisement interval, and packs
 * the two LED bytes into a characteristic value.
 */
package et.cqnl.mobile.bluetooth.CQ1;

public class CQ1Configuration {
    private byte displayLedOnAlarm;
    private byte displayLedOnReset;
    /**
     * Defaults to 6 seconds, and it is not part of the value that getCharacteristicValue builds.
     */
    private int advertisementIntervalInSeconds = 6;

    public byte getDisplayLedOnAlarm() {
        return displayLedOnAlarm;
    }

    public void setDisplayLedOnAlarm(byte displayLedOnAlarm) {
        this.displayLedOnAlarm = displayLedOnAlarm;
    }

    public byte getDisplayLedOnReset() {
        return displayLedOnReset;
    }

    public void setDisplayLedOnReset(byte displayLedOnReset) {
        this.displayLedOnReset = displayLedOnReset;
    }

    public int getAdvertisementIntervalInSeconds() {
        return advertisementIntervalInSeconds;
    }

    public void setAdvertisementIntervalInSeconds(int advertisementIntervalInSeconds) {
        this.advertisementIntervalInSeconds = advertisementIntervalInSeconds;
    }

    /**
     * Builds a new two-byte array each call, with the alarm byte first and the reset byte second;
     * both are 0 until set.
     */
    public byte[] getCharacteristicValue() {
        return new byte[] {displayLedOnAlarm, displayLedOnReset};
    }
}
