/*
 * Decodes a hex SMS PDU with Android's SmsMessage in 3GPP format and returns its body and sender,
 * with a leading 86 or +86 stripped from the number. If SmsMessage returns null, the returned
 * model keeps its empty strings.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import android.telephony.SmsMessage;

public class PDUDecodeUtils {
    public RecevToMessageModel decodePDU(String receivedPDUData) {
        RecevToMessageModel recevToMessageModel = new RecevToMessageModel();
        // 使用 SmsMessage 解码 PDU 数据
        SmsMessage smsMessage = SmsMessage.createFromPdu(hexStringToByteArray(receivedPDUData), "3gpp");

        if (smsMessage != null) {
            // 获取解码后的短信内容
            String messageBody = smsMessage.getMessageBody();
            String originatingAddress = smsMessage.getOriginatingAddress();

            recevToMessageModel.message = messageBody;
            recevToMessageModel.phone = originatingAddress;
            // Only one branch can apply, since +86 does not start with 86. Example: 8612345 and
            // +8612345 both give 12345, while a bare 86 stays as it is.
            if (originatingAddress.startsWith("86")){
                if (originatingAddress.length() > 2){
                    recevToMessageModel.phone = originatingAddress.substring(2);
                }
            }
            if (originatingAddress.startsWith("+86")){
                if (originatingAddress.length() > 3){
                    recevToMessageModel.phone = originatingAddress.substring(3);
                }
            }
        }
        return recevToMessageModel;
    }

    private static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        // 如果长度是奇数，添加一个0字符
        if (len % 2 != 0) {
            hexString += "0";
            len++;
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair forms one byte, high nibble first.
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

//=======================================返回的数据格式===========================================
    public class RecevToMessageModel{
        public String phone = "";
        public String message = "";
    }
}
