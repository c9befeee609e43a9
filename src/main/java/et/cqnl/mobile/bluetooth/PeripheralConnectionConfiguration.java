/*
 * Holds three connection timing values as floats and converts them to and from a little-endian
 * byte layout. Each value takes two bytes: minimum interval at offset 0, maximum interval at 2,
 * and supervision timeout at 4.
 */
package et.cqnl.mobile.bluetooth;

public class PeripheralConnectionConfiguration {
    public float gapm_con_intv_min;
    public float gapm_con_intv_max;
    public float gapm_superv_to;

    /**
     * All three values start at zero, so value() then yields 16 zero bytes.
     */
    public PeripheralConnectionConfiguration() {
        gapm_con_intv_min = 0f;
        gapm_con_intv_max = 0f;
        gapm_superv_to = 0f;
    }

    /**
     * Reads the layout value() writes; data needs at least 6 bytes. Adding 256 turns a negative
     * signed byte into its unsigned value 0..255. Factors 0.00125 (1/800) and 0.01 are the
     * reciprocals of those in value().
     */
    public PeripheralConnectionConfiguration(byte[] data) {
        long lowByte = data[0];
        if (lowByte < 0)
            lowByte += 256;

        // Example: data[0]=0x90 reads as -112, becomes 144, and adding data[1]=0x01 shifted gives
        // 400; 400 × 0.00125 = 0.5.
        gapm_con_intv_min = (float)((lowByte + (data[1] << 8)) * 0.00125);
        lowByte = data[2];
        if (lowByte < 0)
            lowByte += 256;

        gapm_con_intv_max = (float)((lowByte + (data[3] << 8)) * 0.00125);
        lowByte = data[4];
        if (lowByte < 0)
            lowByte += 256;

        gapm_superv_to = (float)((lowByte + (data[5] << 8)) * 0.01);
    }

    /**
     * Scales each value up, truncates it toward zero, and keeps the low 16 bits little-endian, so
     * an interval of 0.5 gives 400, which is bytes 0x90 0x01. The array is always 16 bytes long,
     * with bytes 6 to 15 left at zero.
     */
    public byte[] value() {
        byte[] value = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        long intVal = (long)(gapm_con_intv_min * 800f);
        value[0] = (byte)(intVal & 0xFF);
        value[1] = (byte)((intVal >> 8) & 0xFF);

        intVal = (long)(gapm_con_intv_max * 800f);
        value[2] = (byte)(intVal & 0xFF);
        value[3] = (byte)((intVal >> 8) & 0xFF);

        intVal = (long)(gapm_superv_to * 100f);
        value[4] = (byte)(intVal & 0xFF);
        value[5] = (byte)((intVal >> 8) & 0xFF);

        return value;
    }
}
