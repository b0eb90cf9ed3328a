package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.Server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Accepts one RFCOMM connection, then streams mic audio out and received audio into playback until
 * stopped or an I/O error occurs.
 */
public class BluetoothServerThread extends Thread {
    private static final String TAG = "BluetoothServerThread";
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private AudioTrack audioTrack;
    private AudioRecord audioRecord;

    private volatile boolean isRunning = true;

    public BluetoothServerThread() {
        try {
            // Registers an SPP-UUID service record; on IOException serverSocket stays null and
            // run() ends at once.
            serverSocket = BluetoothAdapter.getDefaultAdapter().
                    listenUsingRfcommWithServiceRecord("BluetoothServerThread", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            Log.i(TAG, "Waiting for Bluetooth connection...");
            if (serverSocket == null) {
                throw new IOException("server socket not created");
            }
            // Blocks until a client connects; only one connection is accepted per thread.
            socket = serverSocket.accept();
            Log.i(TAG, "Bluetooth connection accepted");
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            playAndMic();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs on both normal exit and IOException, so audio objects and streams are released
            // either way.
            closeSocket();
            Log.e(TAG, "run: ===================>>>关闭IIS Socket");
        }
    }

    /**
     * Clears isRunning first so both loops stop; each loop keeps its own references, so nulling
     * the fields here does not pull them from under a running pass. The listening socket and its
     * service record are closed too, as only one connection is served.
     */
    private void closeSocket(){
        try {
            isRunning = false;
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
            if (audioRecord != null) {
                audioRecord.release();
            }
            inputStream = null;
            outputStream = null;
            socket = null;
            audioTrack = null;
            audioRecord = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the sockets as well as clearing the flag, so a thread blocked in accept() or read()
     * returns at once.
     */
    public void cancel() {
        closeSocket();
    }
    private void playAndMic(){

        // Both directions use 8000 Hz mono 16-bit PCM, so each 1024-byte buffer carries 512
        // samples, 64 ms of audio.
        int musicPlaySampleRateInHz = 8000; // 设置播放采样率为 8000 Hz
        int micSampleRateInHz = 8000; // 设置麦克风采样率为 8000 Hz
        int musicPlayChannelConfig = AudioFormat.CHANNEL_OUT_MONO; // 设置播放通道配置为单声道
        int micChannelConfig = AudioFormat.CHANNEL_IN_MONO; // 设置麦克风通道配置为单声道
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 设置音频格式为 16 位 PCM

        // 创建 AudioTrack 对象
        audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                musicPlaySampleRateInHz,
                musicPlayChannelConfig,
                audioFormat,
                AudioTrack.getMinBufferSize(musicPlaySampleRateInHz, musicPlayChannelConfig, audioFormat),
                AudioTrack.MODE_STREAM);

        // 开始播放
        audioTrack.play();

        // 创建 AudioRecord 对象
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                micSampleRateInHz,
                micChannelConfig,
                audioFormat,
                AudioRecord.getMinBufferSize(micSampleRateInHz, micChannelConfig, audioFormat));

        // 开始录音
        audioRecord.startRecording();

        // The mic loop writes exactly the count read into this buffer to the socket.
        byte[] buffer = new byte[1024];

        // Playback runs on its own thread so the socket read and the mic read do not block each
        // other.
        playAudio();
        OutputStream outputStream = this.outputStream;
        AudioRecord audioRecord = this.audioRecord;

        // This loop runs on the server thread; returning from it lets run() reach its finally
        // block.
        while (isRunning) {
            try {
                int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                // A negative count is the recorder's error code, for example once it is released.
                if (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeSocket();
            }
        }
    }

    /**
     * Reads socket data and writes it to the AudioTrack until isRunning is cleared by either loop
     * or by cancel().
     */
    private void playAudio() {
        InputStream inputStream = this.inputStream;
        AudioTrack audioTrack = this.audioTrack;
        // 在新线程中读取并播放音频数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] audioData = new byte[1024];

                while (isRunning) {
                    try {
                        int bytesRead = inputStream.read(audioData);
                        // -1: the phone closed the stream, which ends the session.
                        if (bytesRead < 0) {
                            throw new EOFException();
                        }
                        audioTrack.write(audioData, 0, bytesRead);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeSocket();
                    }
                }
            }
        }).start();
    }

}
