/*
 * Static converters for binary fields: GBK text to and from bytes, little-endian and big-endian
 * ("bigPort") integer packing, bit splitting, and two scalings of integer coordinates to degrees.
 * The two float readers reuse the integer readers.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP;

import java.io.UnsupportedEncodingException;

public class SYbyteGBKUtils {

    public static byte[] gbk_string_to_bytes(String data,int bytesLength) {
        try {
            // Output length follows the GBK encoding alone; null comes back only when GBK is
            // unsupported.
            return data.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String gbk_bytes_to_string(byte[] data) {
        // Decodes only up to the first zero byte, e.g. {0x41,0x42,0x00,0x43} gives "AB"; a leading
        // zero gives an empty string.
        int nullIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
            nullIndex++;
        }
        byte[] bytes = new byte[nullIndex];
        System.arraycopy(data, 0, bytes, 0, nullIndex);

        // 将字节数组解码为 GBK 字符串
        String decodedString = "";
        try {
            decodedString = new String(bytes, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedString;
    }    /**
     * 整型转为byte数组
     *
     * @param iSource   int int类型数值
     * @param iArrayLen int 字节数组的长度
     * @return byte[] 转化后的byte数组
     */
    public static byte[] int_to_bytes(int iSource, int iArrayLen) {
        byte[] bLocalArr = new byte[iArrayLen];// 设置一个字节数组的长度
        // Low byte first; lengths over 4 are zero-padded and shorter ones drop high bytes, e.g.
        // (0x1234, 2) gives {0x34,0x12}.
        for (int i = 0; (i < 4) && (i < iArrayLen); i++) {// 由低位到高位
            bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);// 往高位游
        }
        return bLocalArr;
    }

    /**
     * byte数组转整型
     *
     * @param numberBytes byte数组 需要转换的字节数组
     * @return int
     */
    public static int bytes_to_int(byte[] numberBytes) {
        int value = 0;
        for (int i = 0; i < numberBytes.length; i++) {
            int shift = i * 8;
            // Low byte first, so {0x34,0x12} gives 0x1234; Java masks int shifts to 5 bits, so a
            // fifth byte would add into the low byte again.
            value += (numberBytes[i] & 0xFF) << shift;//往高位游
        }
        return value;
    }

    /**
     * byte数组转单精度浮点类型
     *
     * @param bytes
     * @return
     */
    public static float bytes_to_float(byte[] bytes) {
        int l = bytes_to_int(bytes);
        // Reinterprets four little-endian bytes as IEEE bits, e.g. {0x00,0x00,0x80,0x3F} gives
        // 1.0f.
        return Float.intBitsToFloat(l);
    }



    /**
     * long转byte
     *
     * @param a
     * @return
     */
    public static byte[] bigPort_longToByte8(long a) {
        byte[] byteBuf = new byte[8];

        for (int i = 0; i < byteBuf.length; ++i) {
            // Most significant byte first, e.g. 1 gives seven zero bytes then 0x01.
            byteBuf[i] = (byte) (a >>> (7 - i) * 8 & 0xFF);
        }

        return byteBuf;
    }

    /**
     * 二字节转short
     *
     * @param b
     * @return
     */
    public static int bigPort_byte2ToUnsignedShort(byte[] b) {
        return bigPort_byte2ToUnsignedShort(b, 0);
    }

    /**
     * 二字节转short
     *
     * @param b
     * @param off
     * @return
     */
    public static int bigPort_byte2ToUnsignedShort(byte[] b, int off) {
        // Big-endian and unsigned: the masks undo sign extension, so {0xFF,0xFF} gives 65535 and
        // {0x01,0x02} gives 258; off+1 must lie inside b.
        return ((b[off] << 8) & 0x0000ff00) | (b[off + 1] & 0x000000ff);
    }

    /**
     * 将1byte(8bit)转bit[]
     *
     * @param b
     * @return
     */
    public static byte[] bigPort_byteToBitArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Filling from index 7 down puts the most significant bit at index 0, e.g. 0x05 gives
            // {0,0,0,0,0,1,0,1}.
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    public static float bigPort_byte_to_float2(byte[] bytes) {
        int l = bigPort_byte2ToUnsignedShort(bytes);
        return Float.intBitsToFloat(l);
    }


    /**
     * 度分换算成度
     *
     * @param gps
     * @return
     */
    public static double getGps(int gps) {
        int du = gps / 1800000;
        // Worked example: 4500000 gives du 2, then 150 minus 120 is 30, divided by 60 is 0.5, so
        // 2.5.
        double fen = ((gps / 30000.0) - (du * 60)) / 60f;
        return du + fen;
    }

    /**
     * 度分换算成度
     *
     * @param gps
     * @return
     */
    public static double getRTKGps(int gps) {
        int du = gps / 1000000;
        // Worked example: 23500000 gives du 23, then 2350 minus 2300 is 50, divided by 100 is 0.5,
        // so 23.5.
        double fen = ((gps / 10000.0) - (du * 100)) / 100f;
        return du + fen;
    }

    public static int bigPort_bytesToInt2(byte[] src, int offset) {
        // Big-endian four bytes from offset, which needs offset+3 inside src, e.g. {0,0,1,0} gives
        // 256.
        return (src[offset] & 0xFF) << 24
                | (src[offset + 1] & 0xFF) << 16
                | (src[offset + 2] & 0xFF) << 8
                | (src[offset + 3] & 0xFF);
    }


    /*
     * byte转int
     * */
    public static int bigPort_byte_to_int(byte numberByte) {
        int value = 0;
        // The loop runs once with shift 0, so the result is the byte read as unsigned, e.g.
        // (byte)0xF0 gives 240.
        for (int i = 0; i < 1; i++) {
            int shift = (1 - i - 1) * 8;
            value += (numberByte & 0xFF) << shift;
        }
        return value;
    }

    public static byte[] bigPort_intToByte4(int a) {
        byte[] ret = new byte[4];
        // Big-endian: 0x01020304 gives {1,2,3,4}.
        ret[3] = (byte) (a & 0xFF);
        ret[2] = (byte) ((a >> 8) & 0xFF);
        ret[1] = (byte) ((a >> 16) & 0xFF);
        ret[0] = (byte) ((a >> 24) & 0xFF);
        return ret;
    }

    /**
     * short 转字节
     *
     * @param value
     * @return
     */
    public static byte[] bigPort_unsignedShortToByte2(int value) {
        byte[] buf = new byte[2];
        // Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12,0x34}.
        buf[0] = (byte) ((value >>> 8) & 0xFF);
        buf[1] = (byte) (value & 0xFF);
        return buf;
    }



    /*
     * byte转int
     * */
    public static int byte_to_int(byte numberByte) {
        int value = 0;
        for (int i = 0; i < 1; i++) {
            int shift = (1 - i - 1) * 8;
            value += (numberByte & 0xFF) << shift;
        }
        return value;
    }


    public static byte[] int2bytes(int v) {
        byte[] result = new byte[2];
        // Big-endian two bytes, e.g. 300 gives {0x01,0x2C}; values below 256, negatives included,
        // set only result[1].
        if(v<256){
            result[1]= (byte) v;
        }else{
            result[1]= (byte) (v & 0xff);
            result[0]= (byte) (v >> 8);

        }
        return result;
    }

}
