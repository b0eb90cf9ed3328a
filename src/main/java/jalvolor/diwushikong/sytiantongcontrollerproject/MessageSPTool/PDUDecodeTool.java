/*
 * Pulls a phone number and UCS2 text out of a hex PDU string by splitting on two fixed markers
 * instead of parsing the header fields. The number is the 12 characters after the first da168,
 * pair-swapped. The text is what follows 000842, minus its first 14 characters, decoded as UTF-16.
 * A RecevPDUToMessageStrModel is returned only when both are non-empty, and otherwise the result
 * is null.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import android.util.Log;

public class PDUDecodeTool {
    // PDU解码类

    public RecevPDUToMessageStrModel decodePDUMessageStr(String pduStr) {
        String phoneNumHex = "";
        String[] phoneNumHexArr = pduStr.split("da168");

        if (phoneNumHexArr.length > 1){
            String phoneNumPduStr = phoneNumHexArr[1];
            // With fewer than 12 characters after the marker the number stays empty, so the method
            // returns null. Example: 214365870921 becomes 123456789012.
            if (phoneNumPduStr.length() >= 12){
                phoneNumHex = phoneNumPduStr.substring(0, 12);
                phoneNumHex = decodePhoneNumberPDU(phoneNumHex);
            }
        }


        String pduCodeMessageStr = "";
        // split keeps only the text up to any second 000842, so a later occurrence cuts the
        // message short.
        String[] txtHexArr = pduStr.split("000842");
        String txtPduStr = "";
        if (txtHexArr != null){
            if (txtHexArr.length > 1){
                txtPduStr = txtHexArr[1];
                if (txtPduStr.length() > 14){
                    txtPduStr = txtPduStr.substring(14);
                    pduCodeMessageStr = decodeUCS2(txtPduStr);
                }
            }
        }

        if (phoneNumHex.length() > 0 && pduCodeMessageStr.length() > 0){
            RecevPDUToMessageStrModel recevPDUToMessageStrModel = new RecevPDUToMessageStrModel();
            recevPDUToMessageStrModel.phone = phoneNumHex;
            recevPDUToMessageStrModel.message = pduCodeMessageStr;
            return recevPDUToMessageStrModel;
        }else{
            return null;
        }
    }

    private String decodeUCS2(String pduString) {
        try {
            // 将 PDU 字符串按照十六进制解析为字节数组
            byte[] byteArray = new byte[pduString.length() / 2];
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = (byte) Integer.parseInt(pduString.substring(i * 2, i * 2 + 2), 16);
            }

            // 将字节数组按照 UCS2 解码成字符串
            return new String(byteArray, "UTF-16");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String decodePhoneNumberPDU(String pduPhoneNumber){
        // 将字符串转换为字符数组
        char[] chars = pduPhoneNumber.toCharArray();

        // 以字符为单位进行切换
        for (int i = 0; i < chars.length - 1; i += 2) {
            char temp = chars[i];
            chars[i] = chars[i + 1];
            chars[i + 1] = temp;
        }

        // 将字符数组转换回字符串
        String phoneNumber = new String(chars);

        // 输出结果
        Log.d("Original Phone Number", phoneNumber);
        return phoneNumber;
    }

//=======================================返回的数据格式===========================================
    public class RecevPDUToMessageStrModel{
        public String phone = "";
        public String message = "";
    }
}
