/*
 * Runs a Bluetooth serial (RFCOMM) link to one device on its own thread. run() connects and
 * reports the result through OnBlock. It then loops reading frames whose byte 2 is a type code and
 * bytes 3–4 a big-endian payload length, and hands each payload to analsisy_v06. Outgoing text,
 * log-switch and AT commands are built by the to*Bytes helpers into frames that start 4C 53 23 23
 * plus a type byte and end with a BCC and 0x24; each is written on a short-lived thread. Only one
 * text send may be pending, held in sendState and onSendMessageBlock until a 0x13 result or a
 * 60-second timer clears them, while an upgrade image is sent 512 bytes at a time as the device
 * asks for each packet with a 0x21 frame.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYlogUtils.SyLogInfoTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYAddBCCUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYPrintBytesHexUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYbyteGBKUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;

/**
 * 消息发送工具类
 */
public class SYBle_MessageTool extends Thread  {
    private static final String TAG = "SYBle_MessageTool";
    /**
     * Created in the constructor; null if creation failed, and set back to null by closeSocket.
     */
    public  BluetoothSocket socket;
    public  Context context;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Read-loop condition; closeSocket clears it and closes the streams, which ends the loop.
     */
    private boolean isRunning = true;
    /**
     * Connection-state listener; it has to be set before start() to hear the connect result, and
     * closeSocket sets it to null.
     */
    public OnBlock onBlock;

    /**
     * Creates the socket for the standard serial-port UUID but does not connect it; connecting
     * happens on this thread in run().
     */
    public SYBle_MessageTool(BluetoothDevice device, Context contextN) {
        try {
            context = contextN;
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            e.printStackTrace();
            if (onBlock!=null){
                onBlock.callBack_connectState(false);
            }
        }
    }


    @Override
    public void run() {
        super.run();


        try {
            Log.e(TAG, "closeSocket: =====>开始！！" );
            // Discovery is cancelled first because a running scan slows down or disturbs an RFCOMM
            // connect.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            // 构造时没能创建 socket (那时还没有 onBlock): 在这里按连接失败回报
            if (socket == null) {
                throw new IOException("socket not created");
            }
            // Blocks until connected or throws; a failure goes to the catch, which reports false,
            // and then finally closes everything.
            socket.connect();
            if (onBlock!=null){
                onBlock.callBack_connectState(true);
            }

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();


        byte[] buffer = new byte[1024];
        int bytes = 0;
        byte code=(byte)0xFF;
        while (isRunning) {
            // Each read is taken to begin at a frame boundary: bytes 0–1 are skipped, byte 2 is
            // the type, bytes 3–4 the payload length, and the payload starts at byte 5.
            bytes = inputStream.read(buffer);

            if (bytes>=5){
                // From here bytes counts the payload bytes already in buffer; a 20-byte read
                // leaves 15.
                bytes-=5;
                code = buffer[2];

                // A 0x21 frame is the device asking for an upgrade packet: its two payload bytes
                // are the big-endian zero-based index that packsSend sends next, and an index at
                // or past the packet count ends the upgrade.
                if (code==(byte)0x21){
                    if (bytes>=2){
                        byte[] msgID = new byte[2];
                        System.arraycopy(buffer,5,msgID,0,2);
                        packsSend(SYbyteGBKUtils.bigPort_byte2ToUnsignedShort(msgID));
                    }
                    continue;
                }

                byte[] data1 = new byte[2];
                System.arraycopy(buffer,3,data1,0,2);
                int length = SYbyteGBKUtils.bigPort_byte2ToUnsignedShort(data1);
                byte[] data = new byte[length];

                // The payload is longer than this read, so what came is copied and the rest is
                // read straight into data; length 300 with 100 payload bytes read leaves lave =
                // 200.
                if (length>bytes) {
                    System.arraycopy(buffer, 5, data, 0, bytes);

                    int lave = length - bytes;

                    byte[] buffer_lave = new byte[1024];
                    int bytes_lave = bytes;
                    // Only remainders under 4096 are read; a larger gap leaves data partly filled,
                    // and it is parsed as is.
                    while (lave>0 && lave<4096){
                        int bytes_n = inputStream.read(buffer_lave);
                        if (bytes_n<0){
                            continue;
                        }
                        // A short read fills part of the gap; bytes_lave is the next write
                        // position in data.
                        if (bytes_n<lave){
                            System.arraycopy(buffer_lave,0,data,bytes_lave,bytes_n);
                            lave -= bytes_n;
                            bytes_lave += bytes_n;
                            continue;
                        }else{
                            // The last read copies only the missing bytes; any bytes after them in
                            // buffer_lave are not used.
                            System.arraycopy(buffer_lave,0,data,bytes_lave,lave);
                            lave = 0;
                        }
                    }

                }else{
                    // The whole payload is already in buffer; bytes after length are not used.
                    System.arraycopy(buffer,5,data,0,length);
                }

                //            解析
                analsisy_v06(data,code);
            }
        }
        } catch (IOException e) {
            // A failed connect or read reports the link down before finally closes it.
            e.printStackTrace();
                if (onBlock!=null){
                    onBlock.callBack_connectState(false);
                }

        }finally {
            closeSocket();
            // block is the upgrade listener; (0, true) tells it the upgrade ended along with the
            // link.
            if (block!=null){
                block.callBack(0,true);
            }
            Log.e(TAG, "run: ==================>>>断开****************************************" );
        }
    }



    public boolean isStarLog701 = false;
    public interface OnLogInfo_701{
        void callBack(String info);
    }
    /**
     * Gets the UTF-8 text of each 0x14 log frame on the read thread, before that text is appended
     * to the log file.
     */
    public OnLogInfo_701 onLogInfo_701;


    /**
     * 发送消息
     * @param message
     */
    public void sendMessage(String message,OnSendMessageBlock block) {
        // State 6 means nothing was sent: either the message is empty or an earlier send is still
        // pending.
        if (message.length()<=0){
            if (block!=null){
                block.callBack_sendMessageState(6);
            }
            return;
        }
        // sendState 1 means an earlier send still awaits its 0x13 result or its timeout, so only
        // one send is in flight at a time.
        if (sendState == 1){
            if (block!=null){
                block.callBack_sendMessageState(6);
            }
            return;
        }
        // When not connected nothing is sent and block is never called.
        if (outputStream != null) {
            // The state, the listener and the 60-second timer are all set before the write, so
            // even a fast 0x13 reply finds them.
            sendState = 1;
            onSendMessageBlock = block;
            starThreadLookSendState();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wrapped as a 0x07 frame; a write failure is only logged, so the caller
                        // learns of it only through the timeout's state 5.
                        byte[] bytes = toMessageBytes(message);
                        outputStream.write(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        }
    }


    /**
     * Reports disconnection, stops the read loop, closes the streams and socket, stops the send
     * timer and clears all per-connection state, so a pending send is dropped without a callback.
     * run() calls it in finally; calling it from another thread closes the socket, which makes the
     * blocked read throw.
     */
    public void closeSocket() {
        try {
            if (onBlock!=null){
                onBlock.callBack_connectState(false);
            }
            isRunning = false;
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
                socket.getInputStream().close();
                socket.getOutputStream().close();

            }
            if (thread_time!=null && thread_time.isAlive()){
                thread_time.interrupt();
                thread_time = null;
            }
            inputStream = null;
            outputStream = null;
            socket = null;
            onBlock = null;
            sendState = 0;
            onSendMessageBlock = null;
            isStarLog701 = false;
            Log.e(TAG, "closeSocket: =====>断开连接" );
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * Sends the log command frame with value 1 (on); sendColseLog sends value 0 (off). The write
     * runs on a new thread.
     */
    public void sendStarLog(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] starLog = toLogBytes((byte) 1);
                    //        开启日志
                    outputStream.write(starLog);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public void sendColseLog(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] colseLog = toLogBytes((byte) 0);
                    //        关闭日志
                    outputStream.write(colseLog);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Sends the text as a 0x14 frame with sub-type 0x02; no reply is awaited.
     */
    public void sendAt(String at){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] at1 = toATBytes(at);
                    outputStream.write(at1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }




    //    用于分装数据

    private byte[] toLogBytes(byte b) {
        // Builds a 9-byte frame: header with type 0x14, length byte 1, the on/off byte, a BCC over
        // the first 7 bytes, then 0x24.
        byte[] head = new byte[]{(byte) 0x4C, (byte) 0x53, (byte) 0x23, (byte) 0x23, 0x14};
        byte[] sendMessageByte = new byte[head.length + 4];

        System.arraycopy(head, 0, sendMessageByte, 0, head.length);

        sendMessageByte[head.length+0] = 1;
        sendMessageByte[head.length+1] = b;
        sendMessageByte[sendMessageByte.length-1] = (byte) 0x24;
        // The BCC covers everything before the BCC slot and the end marker.
        byte[] subBytes = new byte[sendMessageByte.length - 2];
        System.arraycopy(sendMessageByte, 0, subBytes, 0, subBytes.length);

        byte bcc = SYAddBCCUtils.bcc(subBytes);
        sendMessageByte[head.length+2] = bcc;



        return sendMessageByte;
    }

    /**
     * Layout is header (type 0x14), one length byte, sub-type 0x02, the AT text in the platform
     * default charset, a BCC and 0x24; the text "AT" gives 5+1+1+2+1+1 = 11 bytes. The length byte
     * keeps only the low 8 bits of the text length.
     */
    private byte[] toATBytes(String AT) {
        byte[] head = new byte[]{(byte) 0x4C, (byte) 0x53, (byte) 0x23, (byte) 0x23, 0x14};
        byte[] messageBytes =  AT.getBytes();
        // 头 + 长度 + 0x02 + AT 文本 + BCC + 0x24
        byte[] sendMessageByte = new byte[head.length + 1 + 1 + messageBytes.length + 1 + 1];
        // Length and sub-type are written before the header copy, which only fills bytes 0–4, so
        // both survive.
        sendMessageByte[head.length] = (byte) messageBytes.length;
        sendMessageByte[head.length+1] = 0x02;

        System.arraycopy(head, 0, sendMessageByte, 0, head.length);

        if (messageBytes.length>0) {
            System.arraycopy(messageBytes, 0, sendMessageByte, head.length+1+1, messageBytes.length);
        }
        sendMessageByte[sendMessageByte.length-1] = (byte)0x24;
        // The BCC covers the header through the end of the text.
        byte[] subBytes = new byte[head.length + 1 + 1 + messageBytes.length];
        System.arraycopy(sendMessageByte, 0, subBytes, 0, subBytes.length);

        byte bcc = SYAddBCCUtils.bcc(subBytes);
        sendMessageByte[head.length + 1 + 1 + messageBytes.length] = bcc;

        return sendMessageByte;
    }

    /**
     * Same frame shape with type 0x07 and no sub-type byte: header, length byte, message bytes, a
     * BCC over everything before it, then 0x24; a 20-byte PDU string gives 5+1+20+1+1 = 28 bytes.
     */
    private byte[] toMessageBytes(String message) {
        byte[] head = new byte[]{(byte) 0x4C, (byte) 0x53, (byte) 0x23, (byte) 0x23, 0x07};
        byte[] messageBytes = message.getBytes();
        byte[] sendMessageByte = new byte[head.length + 1 + messageBytes.length + 1 + 1];
        sendMessageByte[head.length] = (byte) messageBytes.length;

        System.arraycopy(head, 0, sendMessageByte, 0, head.length);

        if (messageBytes.length>0) {
            System.arraycopy(messageBytes, 0, sendMessageByte, head.length+1, messageBytes.length);
        }
        sendMessageByte[sendMessageByte.length-1] = (byte)0x24;
        byte[] subBytes = new byte[head.length + 1 + messageBytes.length];
        System.arraycopy(sendMessageByte, 0, subBytes, 0, subBytes.length);

        byte bcc = SYAddBCCUtils.bcc(subBytes);
        sendMessageByte[head.length + 1 + messageBytes.length] = bcc;

        return sendMessageByte;
    }


    /**
     * Unlike analsisy_v06, drops the last two payload bytes of 0x07 and 0x14 frames and stops the
     * send timer when a 0x13 result arrives.
     */
    private void analsisy(byte[] data,byte code) {
        switch (code){
            case (byte)0x07://短信
            {
                // A payload of two bytes or fewer has no text and is ignored.
                if (data.length>2){
                    byte[] nove = new byte[data.length-2];
                    //                    短信
                    System.arraycopy(data,0,nove,0,nove.length);

                    String pduStr = new String(nove, StandardCharsets.UTF_8);

                    Log.e(TAG, "run: ============>" +pduStr);

                    PDUDecodeUtils pduDecodeUtils = new PDUDecodeUtils();
                    PDUDecodeUtils.RecevToMessageModel recevToMessageModel = pduDecodeUtils.decodePDU(pduStr);

                    if (recevToMessageModel.phone.length()>0 && recevToMessageModel.message.length()>0) {
//                        保存数据
                        addRecvMessage(recevToMessageModel.phone,recevToMessageModel.message);

//                        单例通知消息数据改变
                        if (SYSingleMessageRecveBlock.sharedCenter().syRecvMessageBlock != null){
                            SYSingleMessageRecveBlock.sharedCenter().syRecvMessageBlock.callBack(recevToMessageModel.phone);
                        }
                    }
                }
            }
            break;
            case (byte)0x13://发送短信返回结果
                // The result has arrived, so the 60-second timeout must not report as well.
                if (thread_time!=null && thread_time.isAlive()){
                    thread_time.interrupt();
                    thread_time = null;
                }
                if (data.length > 0 && data[0] == (byte)0x01){
                    if (onSendMessageBlock!=null){
                        onSendMessageBlock.callBack_sendMessageState(2);
                    }
                }else{
                    if (onSendMessageBlock!=null){
                        onSendMessageBlock.callBack_sendMessageState(3);
                    }
                }

                sendState = 0;
                onSendMessageBlock = null;
            break;

            case (byte)0x14:
                if (data.length>2){
                    byte[] nove = new byte[data.length-2];
                    //                    日志
                    System.arraycopy(data,0,nove,0,nove.length);

                    String info = new String(nove, StandardCharsets.UTF_8);
                    if (onLogInfo_701!=null){
                        onLogInfo_701.callBack(info);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SyLogInfoTool.singleShared().writInfo_loacl(context.getExternalFilesDir(null),info);
                        }
                    }).start();
                }

                break;
        }
    }

    /**
     * Handles one payload by type: 0x07 is an incoming SMS as PDU text, 0x13 the result of the
     * pending send, 0x14 a device log line; other codes are ignored.
     */
    private void analsisy_v06(byte[] data,byte code) {
        switch (code){
            case (byte)0x07://短信
            {
                if (data.length>0){
                    byte[] nove = new byte[data.length];
                    //                    短信
                    System.arraycopy(data,0,nove,0,nove.length);

                    String pduStr = new String(nove, StandardCharsets.UTF_8);

                    Log.e(TAG, "run: ============>" +pduStr);

                    PDUDecodeUtils pduDecodeUtils = new PDUDecodeUtils();
                    PDUDecodeUtils.RecevToMessageModel recevToMessageModel = pduDecodeUtils.decodePDU(pduStr);

                    // Only decoded messages with both a number and text are stored and announced.
                    if (recevToMessageModel.phone.length()>0 && recevToMessageModel.message.length()>0) {
//                        保存数据
                        addRecvMessage(recevToMessageModel.phone,recevToMessageModel.message);
//                        单例通知消息数据改变
                        if (SYSingleMessageRecveBlock.sharedCenter().syRecvMessageBlock != null){
                            // Listeners get only the sender number; the text goes only to
                            // addRecvMessage.
                            SYSingleMessageRecveBlock.sharedCenter().syRecvMessageBlock.callBack(recevToMessageModel.phone);
                        }
                    }
                }
            }
            break;
            case (byte)0x13://发送短信返回结果
                // A first payload byte of 0x01 maps to state 2 (sent); anything else, including an
                // empty payload, maps to 3.
                if (data.length > 0 && data[0] == (byte)0x01){
                    if (onSendMessageBlock!=null){
                        onSendMessageBlock.callBack_sendMessageState(2);
                    }
                }else{
                    if (onSendMessageBlock!=null){
                        onSendMessageBlock.callBack_sendMessageState(3);
                    }
                }

                // Clearing these lets the next sendMessage go ahead. The timer thread keeps
                // running, but it finds sendState 0 when it wakes and reports nothing.
                sendState = 0;
                onSendMessageBlock = null;
            break;

            case (byte)0x14:
                if (data.length>0){
                    byte[] nove = new byte[data.length];
                    //                    日志
                    System.arraycopy(data,0,nove,0,nove.length);

                    String info = new String(nove, StandardCharsets.UTF_8);
                    if (onLogInfo_701!=null){
                        onLogInfo_701.callBack(info);
                    }
                    // The file write runs on its own thread so the read loop is not held up.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SyLogInfoTool.singleShared().writInfo_loacl(context.getExternalFilesDir(null),info);
                        }
                    }).start();
                }

                break;
        }
    }

    /**
     * Stores a received SMS as a finished record; messageID joins the model's time value with the
     * number, so two messages from one number with the same time share an id.
     */
    private void addRecvMessage(String phone,String message){
        MessageManger homeManger = new MessageManger();
        MessageModel model = new MessageModel();
        model.phone = phone;
        model.message = message;
        model.messageID = model.time + phone;
        model.isSendFinshed = true;
        homeManger.addHomeMessage(context,model);
    }


    /**
     * States used in this class: 2 sent, 3 failure reported by the device, 5 no result within 60
     * s, 6 not sent (empty text or a send already pending).
     */
    public interface OnSendMessageBlock{
        /**
         * 2是发送成功  其他是失败
         */
        void callBack_sendMessageState(int state);
    }

    private OnSendMessageBlock onSendMessageBlock;

    private int sendState = 0;//0是可以发送，1是发送中
//因为必须得等待下一个结果，所以必须每次发送都要搞一个倒计时，多少s倒计时没收到结果。认为发送失败

    private Thread thread_time;
    /**
     * Replaces any running timer, then waits 60 s; if the send is still pending it reports state 5
     * and frees the slot. An interrupt from a new send or from closeSocket ends it without a
     * report.
     */
    private void starThreadLookSendState(){
        //        判断定时
        if (thread_time!=null && thread_time.isAlive()){
            thread_time.interrupt();
            thread_time = null;
        }

        thread_time = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000*60);
                    if (sendState == 1){
                        if (onSendMessageBlock!=null){
                            onSendMessageBlock.callBack_sendMessageState(5);
                        }
                        sendState = 0;
                        onSendMessageBlock = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        thread_time.start();
    }

    /**
     * callBack_connectState gets true after connecting and false on any failure or close.
     */
    public interface OnBlock{
        void callBack_message(String message, String phone);
        void callBack_connectState(boolean success);
    }

    /**
     * The whole upgrade image, held in memory; packsSend sends it one slice at a time.
     */
    private byte[] fileBytes;
    /**
     * Upgrade listener: callBack(percent, false) for each packet, (100, true) when done, and (0,
     * true) when the file read fails or the link drops.
     */
    private SYBleSingMangerUtils.OnLoadNumberBlcok block;
    /**
     * Reads the whole file, keeps its BCC for every packet header and sends packet 0; later
     * packets go out only when the device asks for them with a 0x21 frame.
     */
    public void sendUpData(File file_download, SYBleSingMangerUtils.OnLoadNumberBlcok block) {
        this.block = block;


        try {
            FileInputStream fis = new FileInputStream(file_download);

            fileBytes = new byte[(int)file_download.length()];
            fis.read(fileBytes);
            fis.close();

            // One BCC over the whole image, repeated in byte 9 of every packet.
            bcc = SYAddBCCUtils.bcc(fileBytes);

            packsSend(0);
        } catch (IOException e) {
            e.printStackTrace();
            //文件读取失败: 按升级失败回报
            if (this.block != null) {
                this.block.callBack(0, true);
            }
            this.block = null;
        }
    }

    byte bcc;
    /**
     * Payload bytes per packet; the last packet carries whatever is left.
     */
    private int groupSize = 512;
    /**
     * Bytes before the payload: 5 header, 2 packet total, 2 packet number, 1 image BCC, 2 payload
     * length.
     */
    private int headerLength = 12;

    /**
     * Builds and sends the packet for zero-based index sendNumber. A 1300-byte image gives
     * ceil(1300/512) = 3 packets: index 2 starts at byte 1024, carries 276 bytes, is numbered 3 in
     * the frame and reports 3*100/3 = 100 with done false. A request for index 3 or later reports
     * (100, true) and drops the listener.
     */
    private void packsSend(int sendNumber) {
        // Does nothing until sendUpData has loaded a non-empty image.
        if ((fileBytes != null) && fileBytes.length>0) {
            int totalPackets = (int) Math.ceil((double) fileBytes.length / groupSize);
            byte[] packetCountBytes = SYbyteGBKUtils.bigPort_unsignedShortToByte2(totalPackets);

            if (sendNumber>=totalPackets){
                if (block!=null){
                    block.callBack(100,true);
                }
                block = null;
                return;
            }

            int currentPacket = sendNumber+1;
            if (block!=null){
                block.callBack(currentPacket*100/totalPackets,false);
            }
            byte[] currentPacketBytes = SYbyteGBKUtils.bigPort_unsignedShortToByte2(currentPacket);

            // 拆包
            int startIndex = sendNumber * groupSize;
            int payloadLength = Math.min(groupSize, fileBytes.length - startIndex);
            byte[] payloadLengthBytes = SYbyteGBKUtils.bigPort_unsignedShortToByte2(payloadLength);

            // Frame = 12-byte header + payload + payload BCC + CR LF; a full packet is 12+512+3 =
            // 527 bytes.
            byte[] sendMessageByte = new byte[headerLength + payloadLength + 1 + 2];

            sendMessageByte[0] = (byte) 0x4C;//协议帧头
            sendMessageByte[1] = (byte) 0x53;
            sendMessageByte[2] = (byte) 0x23;
            sendMessageByte[3] = (byte) 0x23;
            sendMessageByte[4] = (byte) 0x21;

            System.arraycopy(packetCountBytes, 0, sendMessageByte, 5, packetCountBytes.length);
            System.arraycopy(currentPacketBytes, 0, sendMessageByte, 7, currentPacketBytes.length);
            sendMessageByte[9] = bcc;
            System.arraycopy(payloadLengthBytes, 0, sendMessageByte, 10, payloadLengthBytes.length);

            System.arraycopy(fileBytes, startIndex, sendMessageByte, headerLength, payloadLength);

            // This BCC covers only this packet's data.
            byte[] payload = new byte[payloadLength];
            System.arraycopy(sendMessageByte, headerLength, payload, 0, payload.length);
            byte end = SYAddBCCUtils.bcc(payload);

            sendMessageByte[headerLength + payloadLength] = end;

            // Upgrade frames end with CR LF, not the 0x24 used by the other frames.
            sendMessageByte[headerLength + payloadLength+1] = 0x0d;
            sendMessageByte[headerLength + payloadLength+2] = 0x0a;
//          发送出去
            send_updataPackThread(sendMessageByte);

//          当前是第几个
            Log.e(TAG, "run: ==================>>>发送:"+currentPacket+"*******************************"+ SYPrintBytesHexUtils.hexToHexstring(sendMessageByte) );
        }
    }

    /**
     * Waits before each write: 50 ms when the device version held by SYBleSingMangerUtils passes
     * isBig_minimumVersion against 13, otherwise 500 ms.
     */
    private void send_updataPackThread(byte[] sendMessageByte) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    try {
                         if (new SYVisonTool().isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,13)){
                        Thread.sleep(50);
                            }else{

                             Thread.sleep(500);
                            }

                        outputStream.write(sendMessageByte);

                        Log.e(TAG, "run: ==========>>" + SYPrintBytesHexUtils.hexToHexstring(sendMessageByte) );

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
