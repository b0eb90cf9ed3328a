/*
 * Formats bytes as two-digit hex: printHex prints uppercase values with "0x" and tabs to standard
 * output, and hexToHexstring returns lowercase ones joined by spaces.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP;

public class SYPrintBytesHexUtils {
    public static void printHex(byte[] byteArray) {
        for (int i = 0; i < byteArray.length; i++) {
            // Masking keeps negatives in range, e.g. -1 gives "ff", not "ffffffff".
            String hex = Integer.toHexString(byteArray[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            System.out.print("0x" + hex.toUpperCase() + "\t");
        }
        System.out.print("\n");
        System.out.println();
    }

    public static String hexToHexstring(byte[] byteArray) {
        String result = "";
        for (int i = 0; i < byteArray.length; i++) {
            String hex = Integer.toHexString(byteArray[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            // Leaves a trailing space, e.g. {0x0A, -1} gives "0x0a 0xff ".
            result += "0x" + hex + " ";
        }
        return result;
    }
}
