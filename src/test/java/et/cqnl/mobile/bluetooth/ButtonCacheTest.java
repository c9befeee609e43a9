package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class ButtonCacheTest {

    @Test
    public void theCacheIsReadAsARingFromTheFirstPressNotYetDelivered() {
        // delivered presses (bit 0x80) lead, then free slots, then the new presses, wrapping round
        byte[] cache = {(byte) 0x81, (byte) 0x82, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(new int[]{1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x81, 0x82, 0, 0}, PeripheralTools.getButtonPressesList(cache));
        // all delivered: read from the start
        byte[] delivered = new byte[16];
        Arrays.fill(delivered, (byte) 0x81);
        int[] expected = new int[16];
        Arrays.fill(expected, 0x81);
        assertArrayEquals(expected, PeripheralTools.getButtonPressesList(delivered));
    }
}
