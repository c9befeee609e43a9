/*
 * Static helpers for Bluetooth support checks, phone and OS detection, and byte conversions.
 * detectionBluetoothAPI picks a VersionType in two steps. It first asks isSupportUniversalAPI,
 * which parses the OS release string, then matches maker names against Build.BRAND and
 * Build.MANUFACTURER through isSupportSpecificAPI. The conversion helpers stand apart: hex text to
 * reversed bytes, decimal text to and from bytes, chars cut to bytes, and a 16-byte circular
 * buffer unrolled into unsigned values. The class keeps no state of its own.
 */
package et.cqnl.mobile.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import et.cqnl.cqmobile.util.RuntimeController;

public class PeripheralTools {
    /**
     * Needs RuntimeController to hold an application context. Returns true only when the system
     * BluetoothManager, its adapter and the default adapter all exist.
     */
    public static boolean hasCQ1Support() {
        BluetoothManager bluetoothManager = (BluetoothManager) RuntimeController.getInstance().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null && BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * The checks run in a fixed order and the first match wins, so any phone whose release passes
     * isSupportUniversalAPI reports Google whatever its maker. Only older releases reach the brand
     * checks, and an unmatched phone gets Classical.
     */
    public static final PeripheralTools.VersionType detectionBluetoothAPI(final Context context) {

        if (PeripheralTools.isSupportUniversalAPI()) {
            return PeripheralTools.VersionType.Google;
        } else if (PeripheralTools.isSupportSpecificAPI("samsung")) {
            return PeripheralTools.VersionType.Samsung;
        } else if (PeripheralTools.isSupportSpecificAPI("htc")) {
            return PeripheralTools.VersionType.Htc;
        } else if (PeripheralTools.isSupportSpecificAPI("xiaomi")) {
            return PeripheralTools.VersionType.Xiaomi;
        } else if (PeripheralTools.isSupportSpecificAPI("motorola")) {
            return PeripheralTools.VersionType.Motorola;
        } else {
            return PeripheralTools.VersionType.Classical;
        }

    }

    public enum VersionType {
        Google,
        Samsung,
        Htc,
        Xiaomi,
        Motorola,
        Classical,
    }

    /**
     *	Checks whether the OS release is at least 4.3.
     */
    public static boolean isSupportUniversalAPI(){
        // Starts true, so a major version of 4 with a minor digit of 3 or more keeps it.
        boolean result = true;
        char[] minSDKVersion = {'4', '.' , '3' , '.' , '0'};
        char[] currentSDKVersion = PeripheralTools.getOSVersionNumber().toCharArray();

        // The comparisons below look at single characters, so "10" would compare as '1' and fail;
        // this early return accepts any release that starts with two digits.
        if (currentSDKVersion.length > 1 && Character.isDigit(currentSDKVersion[0]) && Character.isDigit(currentSDKVersion[1])) { // two-digit major version, 10 or higher
            return true;
        }

        // Compares character codes, which follow digit order: "5.0" passes here because '5' > '4',
        // and "3.2" fails.
        if(minSDKVersion[0] > currentSDKVersion[0]){ // if the major version is too low
            result = false;
        }

        else if (minSDKVersion[0] < currentSDKVersion[0]) { // if the major version is higher
            result = true;
        }

        else if (minSDKVersion[0] == currentSDKVersion[0]) // if the major version is equal
        {
            // Index 2 is the minor digit: "4.2.2" gives '3' > '2', so the result is false, while
            // "4.4" keeps the initial true.
            if(minSDKVersion[2] > currentSDKVersion[2]){
                result = false;
            }
        }

        return result;

    }

    public static boolean isSupportSpecificAPI(final String manufacturer){
        // Matches a lowercase substring in either the brand or the maker, so "SAMSUNG Electronics"
        // matches "samsung".
        return (PeripheralTools.getPhoneBrand().toLowerCase().indexOf(manufacturer.toLowerCase()) != -1 || PeripheralTools.getPhoneManufacturers().toLowerCase().indexOf(manufacturer.toLowerCase()) != -1);
    }

    public static String getPhoneManufacturers(){
        return android.os.Build.MANUFACTURER;
    }

    public static String getPhoneBrand(){
        return android.os.Build.BRAND;
    }

    public static String getOSVersionNumber(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Turns pairs of hex digits into bytes in reverse order, so the last pair becomes byte 0:
     * "1a2b" gives {0x2b, 0x1a}.
     */
    public static byte[] hexStringToByte(final String hex) {
        String lower = hex.toLowerCase();
        int len = lower.length();
        // An odd-length string gets a leading zero first, so "abc" is read as "0abc" and yields
        // {0xbc, 0x0a}.
        if(len % 2 != 0) {
            lower = "0" + lower;
            len++;
        }

        len = len / 2;
        byte[] result = new byte[len];
        char[] hexChars = lower.toCharArray();

        for(int i = 0; i < len; ++i) {
            int pos = i * 2;
            // Shifts the high digit into the upper nibble and ORs in the low digit; index len - i
            // - 1 fills the array from the end backwards.
            result[len - i - 1] = (byte)("0123456789abcdef".indexOf(hexChars[pos]) << 4 | "0123456789abcdef".indexOf(hexChars[pos + 1]));
        }

        return result;
    }

    /**
     * Encodes the decimal text, not the binary value: 42 becomes the two characters '4' and '2'.
     */
    public static byte[] intToByte(int value) {
        return String.valueOf(value).getBytes();
    }

    /**
     * The inverse of intToByte: it parses the trimmed text as a decimal number, and any failure,
     * such as letters or an empty buffer, returns 0 instead of throwing.
     */
    public static int byteToInt(byte[] buffer) {
        try {
            return Integer.parseInt((new String(buffer)).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps only the low 8 bits of each char, giving one byte per char; chars above 255 lose their
     * high byte.
     */
    public static byte[] stringToByte(final String value) {
        final int lenght = value.length();
        final byte[] valueByte = new byte[lenght];
        final char[] valueChar = value.toCharArray();

        for(int i = 0; i < lenght; ++i) {
            valueByte[i] = (byte)valueChar[i];
        }
        return valueByte;
    }

    /**
     * Reads the first 16 bytes of data as a circular buffer and returns them as values from 0 to
     * 255. The output is rotated to start just after a leading run of high-bit bytes and zeros.
     * data must hold at least 16 bytes.
     */
    public static int[] getButtonPressesList(byte[] data) {
        int[] results = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] buttonPressesList = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        for (int i = 0; i < 16; i++) {
            // Bytes are sign-extended here, so 0x81 becomes -127; the mask and the correction
            // below rely on that.
            results[i] = data[i];
        }

        int position;
        // Skips leading entries with the high bit set: with 0x81 at indexes 0 to 2, position stops
        // at 3.
        for (position = 0; position < 16 && (results[position] & 128) == 128; position++);

        // Then skips zero entries; in the example, a 0 at index 3 and a 5 at index 4 move position
        // to 4.
        while (position < 16 && results[position] == 0) {
            position++;
        }

        // If all 16 entries were skipped, reading starts at index 0.
        if (position == 16) {
            position = 0;
        }

        // read the circular buffer starting at the found position
        for (int i = 0, index = 0; i < 16; i++) {
            // Masking with 15 wraps the index, so a start at 4 reads indexes 4 to 15 and then 0 to
            // 3; the example returns 5 first and 129, 129, 129, 0 last.
            int entry = results[position & 15];
            position++;
            // Restores the unsigned value, for example turning -127 back into 129.
            if (entry < 0) {
                entry = 256 + entry;
            }

            buttonPressesList[index++] = entry;
        }

        return buttonPressesList;
    }
}
