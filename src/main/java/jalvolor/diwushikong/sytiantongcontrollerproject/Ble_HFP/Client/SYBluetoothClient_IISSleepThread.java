/*
 * Holds an RFCOMM voice link to a Bluetooth device, with connecting and audio start done as
 * separate steps. The constructor connects on a background thread. If the stored device version
 * passes the SYVisonTool check, it also sends file_start:0 and reads up to 12 bytes of reply,
 * which are only logged. starIISPcm() later starts audio once, after a 1 s delay: playAndMic()
 * sends 8000 Hz mono microphone audio while a second thread plays full 1024-byte blocks from the
 * socket. openSpeek() and openSound() pause and resume recording and playback, and closeSocket()
 * ends both loops and frees everything.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.Client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;

public class SYBluetoothClient_IISSleepThread extends Thread {
    private static final String TAG = "SYBluetoothClient_IISSleepThread";
    private BluetoothSocket socket;

    public interface OnBlock {
        void callBack_disconnect();
    }
    /**
     * Called from the connecting thread when creating the socket, connecting or sending the start
     * command fails. Assign it right after construction, since that thread starts at once.
     */
    public OnBlock onBlock;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile boolean isRunning=true;
    private AudioTrack audioTrack; // 播放对象
    private AudioRecord audioRecord; // 录音对象
    /**
     * Set by starIISPcm() and cleared by closeSocket(); it guards against starting audio twice.
     */
    private boolean isstarIISPcmFlg=false;

    public SYBluetoothClient_IISSleepThread(BluetoothDevice bluetoothDevice) {
        // Connecting runs off the caller's thread, so the constructor returns at once and the
        // fields are filled in later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    socket.connect();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    SYVisonTool syVisonTool = new SYVisonTool();
                    if (syVisonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber, 2)) {
                        byte[] bytes_301 = "file_start:0".getBytes(StandardCharsets.UTF_8);
                        try {
                            outputStream.write(bytes_301, 0, bytes_301.length);
                            byte[] oldDatabuffer = new byte[12];
                            // read() blocks until at least one byte arrives, so this thread waits
                            // for the device's reply to the command; up to 12 bytes are taken and
                            // used only for the log.
                            inputStream.read(oldDatabuffer);
                            String str = new String(oldDatabuffer);
                            Log.e("TAG", "run: ======>>>>" + str );
                        } catch (IOException e) {
                            e.printStackTrace();
                            if(onBlock!=null){
                                onBlock.callBack_disconnect();
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if(onBlock!=null){
                        onBlock.callBack_disconnect();
                    }
                }
            }
        }).start();

    }


    public void run() {

        super.run();

    }

    /**
     * Returns at once if audio was already started. Otherwise it starts a thread that waits 1 s
     * and then runs playAndMic(), so this call does not block. Call it only after the connection
     * is up, since playAndMic() reads the stream fields.
     */
    public void starIISPcm(){
        if (isstarIISPcmFlg){
            return;
        }
        // The flag is set before the thread starts, so a second call during the 1 s delay is also
        // ignored.
        isstarIISPcmFlg = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    playAndMic();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears both flags, closes the streams and the socket, releases the audio objects without
     * stopping them first, and nulls the fields, so a second call only resets the flags. An
     * IOException in a close skips the rest.
     */
    public void closeSocket() {
        try {
            isRunning=false;
            isstarIISPcmFlg=false;
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != socket) {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();

            }
            if (null != audioTrack) {
                audioTrack.release(); // 播放对象
            }
            if (audioRecord != null) {
                audioRecord.release(); // 录音对象
            }
            inputStream = null;
            outputStream = null;
            socket = null;
            audioTrack = null; // 播放对象
            audioRecord = null; // 录音对象

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        isRunning=false;

    }

    /**
     * Pauses or resumes the microphone. Returns true only if the state changed, and false if audio
     * has not started or the recorder is already in the requested state. While it is stopped, the
     * send loop sees no data and retries every 20 ms.
     */
    public boolean openSpeek(boolean on_off_bl){
        if (on_off_bl){
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.startRecording();
                return true;
            }
        }else {
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
                return  true;
            }
        }
        return false;
    }

    /**
     * Pauses or resumes the track. Returns true whenever a track exists, whatever its current
     * state, and false before audio has started.
     */
    public boolean openSound(boolean on_off_bl){
        if (on_off_bl){
            if (audioTrack!=null){
                audioTrack.play();
                return true;
            }
        }else{
            if (audioTrack!=null){
                audioTrack.pause();
                return true;
            }
        }
        return false;
    }

    private void playAndMic() {
        // Same 8000 Hz mono 16-bit voice format as the recorder; each 1024-byte block is 512
        // samples, 64 ms.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM
        );
        audioTrack.play(); // 启动音频播放

        // 录音初始化
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        );
        audioRecord.startRecording(); // 开始录音
        byte micBuffer[] = new byte[1024]; // 用于录音的缓冲区

        // playAudio() copies this.inputStream and this.audioTrack when called, so it must come
        // after the track is created.
        playAudio();
        // The loop keeps its own references: the playback thread may run closeSocket(), which
        // nulls the fields, while this loop is mid-pass.
        OutputStream outputStream = this.outputStream;
        AudioRecord audioRecord = this.audioRecord;
        while (isRunning) {
            try {

                // 使用 read() 方法读取数据
                int c_len = audioRecord.read(micBuffer, 0, micBuffer.length);
                // 录音已停止(静音)或出错时读不到数据: 不发送, 稍等再读
                if (c_len <= 0) {
                    SystemClock.sleep(20);
                    continue;
                }
                // The model is read on each pass. STbox_301 has the full buffer halved before
                // sending, STbox_701 sends the c_len bytes read unchanged, and any other value
                // sends nothing.
                switch (SYBleSingMangerUtils.sharedCenter().sTboxVirsonNumberEnum) {
                    case STbox_301:
                        // Example: -1000 (0x18, 0xFC) becomes -500, sent as 0x0C, 0xFE.
                        byte[] scaledMicBuffer = applySmoothing_rigth1bit(micBuffer);
                        outputStream.write(scaledMicBuffer, 0, scaledMicBuffer.length); // 将录音数据发送到输出流
                        break;
                    case STbox_701:
                        outputStream.write(micBuffer, 0, c_len); // 将录音数据发送到输出流
                        break;

                    default:
                        break;


                }

            } catch (IOException e) {
                e.printStackTrace();
                // Clears isRunning, which stops this loop and the playback thread. Nothing here
                // calls onBlock, so a link broken during audio is not reported through it.
                closeSocket(); // 关闭套接字
            }
        }
    }

    /**
     * Starts the receiving thread. readFully() throws EOFException if the stream ends before 1024
     * bytes arrive, and that path runs closeSocket().
     */
    private void playAudio() {
        // The thread keeps its own references, as closeSocket() may null the fields on the other
        // thread.
        DataInputStream inputStream = new DataInputStream(this.inputStream);
        AudioTrack audioTrack = this.audioTrack;
        new Thread(new Runnable() {
            public void run() {
                byte playBuffer[] = new byte[1024];  // 用于接收音频的缓冲区

                while (isRunning) {
                    try {
                        // 从输入流读满一块音频数据: 蓝牙流一次可能只读到一部分
                        inputStream.readFully(playBuffer);
                        // readFully() either fills the whole buffer or throws, so p_Len is always
                        // 1024 here.
                        int  p_Len = playBuffer.length;

                        switch (SYBleSingMangerUtils.sharedCenter().sTboxVirsonNumberEnum) {
                            case STbox_301:
                                // The buffer is always full here, so scaling the whole buffer by
                                // 8 plays no stale bytes.
                                byte[] scalePlayBuffer = applySmoothing(playBuffer);
                                audioTrack.write(scalePlayBuffer, 0, scalePlayBuffer.length); // 将音频数据写入 AudioTrack 播放
                                break;
                            case STbox_701:
                                // 检查读取到的数据长度是否大于 0，避免写入无效数据
                                if(p_Len>0){
                                    audioTrack.write(playBuffer, 0, p_Len); // 将音频数据写入 AudioTrack 播放
                                }
                                break;
                            default:
                                break;


                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        closeSocket(); // 关闭套接字
                    }
                }

            }
        }).start();
    }



    // byte[]方案
    public byte[] applySmoothing(byte[] pcmData) {
        // Treats the input as little-endian signed 16-bit samples and returns a new array of equal
        // length with each sample multiplied by 8 and rounded; the input length must be even.
        // Example: 100 (0x64, 0x00) becomes 800 (0x20, 0x03).
        byte[] smoothedData = new byte[pcmData.length];

        for (int i = 0; i < pcmData.length; i += 2) {
            short sample = (short) ((pcmData[i + 1] << 8) | (pcmData[i] & 0xFF));
            int scaledSample = (int) Math.round(sample * 8.0);

            smoothedData[i] = (byte) (scaledSample & 0xFF);
            smoothedData[i + 1] = (byte) ((scaledSample >> 8) & 0xFF);
        }

        return smoothedData;
    }

    /**
     * Same layout, with each sample halved by Math.round, which rounds halves upward: 5 gives 3
     * and -5 gives -2.
     */
    public byte[] applySmoothing_rigth1bit(byte[] pcmData) {
        byte[] smoothedData = new byte[pcmData.length];

        for (int i = 0; i < pcmData.length; i += 2) {
            // Shifting the signed high byte keeps the sign, and masking the low byte keeps it in
            // 0..255, so the bytes 0xFF, 0x7F give 32767.
            short sample = (short) ((pcmData[i + 1] << 8) | (pcmData[i] & 0xFF));
            int scaledSample = (int) Math.round(sample / 2.0);

            smoothedData[i] = (byte) (scaledSample & 0xFF);
            smoothedData[i + 1] = (byte) ((scaledSample >> 8) & 0xFF);
        }

        return smoothedData;
    }



}
