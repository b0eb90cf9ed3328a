/*
 * Builds a hex SMS-SUBMIT PDU string for a MessageModel. The number is normalized and
 * pair-swapped, the text is hex-encoded as UTF-16BE, and fixed header octets and two length fields
 * are joined around them. pduCode drives the two helpers and returns the PDU, while
 * printByteArrayAsHex only feeds a log line.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public class PDUCodeTool {

    public String pduCode(MessageModel messageModel){
        String phoneNum = messageModel.phone;
        String message = messageModel.message;

        // Numbers without a 00, 86 or +86 prefix get 86 prepended; a leading 0086 is then removed,
        // and the plus of +86, which has no place among the address digits.
        if (!phoneNum.startsWith("00") && !phoneNum.startsWith("86") && !phoneNum.startsWith("+86")){
            phoneNum = "86" + phoneNum;
        }
        if (phoneNum.startsWith("0086")){
            phoneNum = phoneNum.substring(4);
        }
        if (phoneNum.startsWith("+86")){
            phoneNum = phoneNum.substring(1);
        }

        // The length field counts the digits before any F padding. Example: 12345 becomes 8612345
        // with 7 digits, is padded to 8612345F and swapped to 682143F5, and gives the address
        // field 0791682143F5.
        int phoneNumLength = phoneNum.length();
        if (phoneNumLength % 2 != 0){
            phoneNum += "F";
        }
        String pduNumStr = phoneNumberPDU(phoneNum);

        String pproTP_DCS = "00" + "08" + "AA";
        String msg_content_ = stringToUCS2PDU(message);
        // UDL is the octet count, at two hex characters per octet; example: Hi encodes to
        // 00480069, which is 8 characters, so UDL is 04.
        int msg_content_length = msg_content_.length() / 2;
        String pproTP_UDL = String.format("%02X", msg_content_length);

        String SMSC_info = "00";
        String sms_submit_info = "11" + "00";
        String phoneNum_info = String.format("%02X", phoneNumLength) + "91" + pduNumStr;
        String pproTP_info = pproTP_DCS + pproTP_UDL + msg_content_;

        String pduStr = SMSC_info + sms_submit_info + phoneNum_info + pproTP_info;
        // Hex of each ASCII character of the PDU, so 0 becomes 30; used only in the log below.
        String pduAT = printByteArrayAsHex(pduStr.getBytes());

        Log.e("TAG", "onCreate: =====>pdu：" + pduStr);
        Log.e("TAG", "onCreate: =====>AT：" + pduAT);
        Log.e("TAG", "onCreate: =====>length" + pduStr.length());

        return pduStr;

    }

    /**
     * Each UTF-16 code unit yields four hex digits. %02X prints a negative byte as its unsigned
     * value, so each byte stays two digits. A character outside the Basic Multilingual Plane takes
     * a surrogate pair, which is eight digits.
     */
    private String stringToUCS2PDU(String s) {
        byte[] utf16Bytes = s.getBytes(StandardCharsets.UTF_16BE);

        StringBuilder pduString = new StringBuilder();

        for (byte b : utf16Bytes) {
            // 将每个字节转换为两位的十六进制字符串
            pduString.append(String.format("%02X", b));
        }

        return pduString.toString();
    }

    /**
     * Swaps each pair of characters; an odd trailing character stays in place, which is why
     * pduCode pads with F first.
     */
    public String phoneNumberPDU(String phoneNumber) {
        // 将字符串转换为字符数组
        char[] chars = phoneNumber.toCharArray();

        // 以字符为单位进行切换
        for (int i = 0; i < chars.length - 1; i += 2) {
            char temp = chars[i];
            chars[i] = chars[i + 1];
            chars[i + 1] = temp;
        }

        // 将字符数组转换回字符串
        String swappedPhoneNumber = new String(chars);

        // 输出结果
        Log.d("Swapped String", swappedPhoneNumber);
        return swappedPhoneNumber;
    }

    public String printByteArrayAsHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // 将每个字节转换为十六进制字符串
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                // 如果只有一位，前面补零
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
