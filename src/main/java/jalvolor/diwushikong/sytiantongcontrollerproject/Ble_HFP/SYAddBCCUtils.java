/*
 * XOR of all input bytes gives a one-byte block check; e.g. {0x01,0x03} yields 0x02.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP;

public class SYAddBCCUtils {
    // 求bcc校验位
    public static byte bcc(byte[] dataBytes) {
        byte bcc = dataBytes[0];
        for (int i = 1; i < dataBytes.length; i++) {
            bcc ^= dataBytes[i];
        }
        return bcc;
    }
}
