/*
 * Connects to a Bluetooth device over RFCOMM and carries two-way 8000 Hz mono 16-bit voice audio
 * over the socket. After connecting, run() checks the device version held by SYBleSingMangerUtils
 * with SYVisonTool; if the check passes, it sends a file_start:0 text command and waits 1.5 s
 * before audio starts. playAndMic() starts a separate thread that reads full 1024-byte blocks from
 * the socket into the AudioTrack, while the calling thread records and sends microphone data. Both
 * loops share isRunning and the device type enum, which picks the gain per model. STbox_301 audio
 * is halved on send and scaled by 8 on receive, STbox_701 audio is passed through unchanged, and
 * other values are dropped.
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

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;

public class SYBluetoothClientThread extends Thread {
    private static final String TAG = "SYBluetoothClientThread";
    private BluetoothSocket socket;

    public interface OnBlock {
        void callBack_disconnect();
    }

    public OnBlock onBlock;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile boolean isRunning = true;
    private AudioTrack audioTrack; // 播放对象
    private AudioRecord audioRecord; // 录音对象
    /**
     * isSpeek and isSound are read by the two loops on every pass. Clearing one skips only the
     * write: the mic is still read and received data is still consumed.
     */
    public boolean isSpeek = true;
    public boolean isSound = true;


    public SYBluetoothClientThread(BluetoothDevice bluetoothDevice) {
        try {
            // This only builds the socket; connecting happens in run().
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        } catch (IOException e) {
            e.printStackTrace();
            if (onBlock != null) {
                onBlock.callBack_disconnect();
            }
        }

    }


    public void run() {

        super.run();

        try {
            // Discovery is cancelled before connect(), since an ongoing scan slows the connection
            // down.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            // 构造时没能创建 socket: 按连接失败处理
            if (socket == null) {
                throw new IOException("socket not created");
            }
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // 设备版本满足要求时先发送 file_start:0 并等待
            SYVisonTool syVisonTool = new SYVisonTool();
            // The start command is the first data sent on the link, ahead of any PCM; the 1500 ms
            // sleep after it delays the start of audio.
            if (syVisonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber, 2)) {
                try {
                    byte[] bytes_301 = "file_start:0".getBytes(StandardCharsets.UTF_8);
                    try {
                        // A failed write here is only logged; audio still starts, and a broken
                        // link shows up in the loops' own writes.
                        outputStream.write(bytes_301, 0, bytes_301.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            playAndMic();

        } catch (IOException e) {
            e.printStackTrace();
            // Reported only for connect or setup failures. Errors inside the audio loops call
            // closeSocket() without calling this callback.
            if (onBlock != null) {
                onBlock.callBack_disconnect();
            }
        } finally {
            closeSocket();
        }
    }

    /**
     * Can run on either audio thread or on the caller's thread. It clears isRunning so both loops
     * stop, closes the streams and then the socket, releases both audio objects without stopping
     * them first, and nulls the fields so a repeat call skips every step. An IOException in a
     * close skips the rest.
     */
    public void closeSocket() {
        try {
            isRunning = false;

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

    /**
     * Only clears the flag. Each loop finishes its current pass, which may be blocked in a read,
     * before it stops.
     */
    public void cancel() {
        isRunning = false;

    }

    private void playAndMic() {

        // Playback on the voice-call stream at 8000 Hz mono 16-bit, with the minimum buffer size
        // for that format.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM
        );
        audioTrack.play();

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord.startRecording();
        // 1024 bytes is 512 samples of 16-bit mono, 64 ms at 8000 Hz.
        byte micBuffer[] = new byte[1024];
        // Started before the send loop so that receiving runs alongside it. It captures the input
        // stream and the track when called, so it must come after both are set.
        playAudio();
        // The loop keeps its own references: the playback thread may run closeSocket(), which
        // nulls the fields, while this loop is mid-pass.
        OutputStream outputStream = this.outputStream;
        AudioRecord audioRecord = this.audioRecord;

        while (isRunning) {
            try {
                // 录音并发送
                int c_len = audioRecord.read(micBuffer, 0, micBuffer.length);

                // The device type is read on each pass, so a change made elsewhere takes effect on
                // the next buffer.
                switch (SYBleSingMangerUtils.sharedCenter().sTboxVirsonNumberEnum) {
                    case STbox_301:
                        if (isSpeek) {
                            // Each sample is halved before sending. Example: 1000 becomes 500,
                            // written low byte first as 0xF4, 0x01.
                            byte[] scaledMicBuffer = applySmoothing_rigth1bit(micBuffer);
                            outputStream.write(scaledMicBuffer, 0, scaledMicBuffer.length);
                        }
                        break;
                    case STbox_701:
                        // A released recorder returns a negative error code, which is not sent.
                        if (isSpeek && c_len > 0) {
                            outputStream.write(micBuffer, 0, c_len);
                        }
                        break;
                    default:
                        break;
                }


            } catch (IOException e) {
                e.printStackTrace();
                // Ends this loop after the current pass; the playback thread also stops at its
                // next check of isRunning.
                closeSocket();
            }
        }


    }

    /**
     * Runs on a separate thread with its own references to the stream and the track, as
     * closeSocket() may null the fields on the other thread. Each pass plays one full buffer.
     */
    private void playAudio() {
        // DataInputStream gives readFully(), which blocks until all 1024 bytes arrive, or throws
        // EOFException if the stream ends first.
        DataInputStream inputStream = new DataInputStream(this.inputStream);
        AudioTrack audioTrack = this.audioTrack;
        new Thread(new Runnable() {
            public void run() {
                byte playBuffer[] = new byte[1024];
                while (isRunning) {
                    try {
                        // 播放: 蓝牙流一次可能只读到一部分, 读满整块再播放
                        inputStream.readFully(playBuffer);

                        switch (SYBleSingMangerUtils.sharedCenter().sTboxVirsonNumberEnum) {
                            case STbox_301:
                                if (isSound) {
                                    // Each sample is multiplied by 8. Example: 500 (0xF4, 0x01)
                                    // becomes 4000, written as 0xA0, 0x0F.
                                    byte[] scalePlayBuffer = applySmoothing(playBuffer);
                                    audioTrack.write(scalePlayBuffer, 0, scalePlayBuffer.length);
                                }
                                break;
                            case STbox_701:
                                if (isSound) {
                                    audioTrack.write(playBuffer, 0, playBuffer.length);
                                }
                                break;

                            default:
                                break;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Clearing isRunning here also stops the send loop; once playAndMic()
                        // returns, run()'s finally calls closeSocket() again.
                        closeSocket();
                    }
                }

            }
        }).start();
    }


    /**
     * Reads the input as little-endian signed 16-bit samples, low byte first. It returns a new
     * array of the same length with each sample multiplied by 8 and rounded. Expects an even
     * length, since each step reads two bytes; the 1024-byte buffers here hold 512 samples.
     */
    public byte[] applySmoothing(byte[] pcmData) {
        byte[] smoothedData = new byte[pcmData.length];

        for (int i = 0; i < pcmData.length; i += 2) {
            // The signed high byte keeps its sign when shifted, and the low byte is masked to
            // 0..255, so the bytes 0x18, 0xFC give -1000.
            short sample = (short) ((pcmData[i + 1] << 8) | (pcmData[i] & 0xFF));
            int scaledSample = (int) Math.round(sample * 8.0);

            smoothedData[i] = (byte) (scaledSample & 0xFF);
            smoothedData[i + 1] = (byte) ((scaledSample >> 8) & 0xFF);
        }

        return smoothedData;
    }

    /**
     * Same sample layout as applySmoothing, but each sample is divided by 2 with Math.round, which
     * rounds halves upward: 3 becomes 2 and -3 becomes -1.
     */
    public byte[] applySmoothing_rigth1bit(byte[] pcmData) {
        byte[] smoothedData = new byte[pcmData.length];

        for (int i = 0; i < pcmData.length; i += 2) {
            short sample = (short) ((pcmData[i + 1] << 8) | (pcmData[i] & 0xFF));
            int scaledSample = (int) Math.round(sample / 2.0);

            smoothedData[i] = (byte) (scaledSample & 0xFF);
            smoothedData[i + 1] = (byte) ((scaledSample >> 8) & 0xFF);
        }

        return smoothedData;
    }


}
