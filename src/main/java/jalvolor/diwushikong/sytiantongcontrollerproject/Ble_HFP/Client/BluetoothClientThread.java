/*
 * Connects as an RFCOMM client to a Bluetooth device and streams audio both ways over the socket.
 * run() cancels discovery, connects, opens the socket streams and hands over to playAndMic(). In
 * one loop, playAndMic() reads a microphone buffer and writes it to the socket, fires the onBlock
 * callback, then reads a block from the socket and plays it. The loop runs until isRunning goes
 * false, which cancel() or closeSocket() does. closeSocket() runs after any I/O error in the loop
 * and again from run()'s finally block.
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

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothClientThread extends Thread {
    private static final String TAG = "BluetoothClientThread";
    private BluetoothSocket socket;

    public interface OnBlock {
        void callBack();
    }

    /**
     * Optional hook, called on this thread once per loop pass, after the microphone data is sent
     * and before the socket is read.
     */
    public OnBlock onBlock;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Volatile so that cancel() or closeSocket() called from another thread stops the loop in
     * playAndMic() at its next check.
     */
    private volatile boolean isRunning=true;
    private AudioTrack audioTrack; // 播放对象
    private AudioRecord audioRecord; // 录音对象

    public BluetoothClientThread(BluetoothDevice bluetoothDevice) {
        try {
            // If this throws, socket stays null and run() treats it as a failed connect().
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB"));

        } catch (IOException e) {
            e.printStackTrace();

        }

    }


    public void run() {

        super.run();

        try {
            // Discovery is cancelled first, since an ongoing scan slows down connect().
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            if (socket == null) {
                throw new IOException("socket not created");
            }
            // Blocks until the link is up or throws; on failure the catch and finally below tear
            // everything down.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            playAndMic();

        } catch (IOException e) {
            // Close the socket when communication breaks
            e.printStackTrace();
        }finally {
            // Runs on every exit path, so resources are freed whether the loop ended normally or
            // an exception was thrown.
            closeSocket();
        }
    }

    /**
     * Clears isRunning first so the loop ends, then closes the streams and the socket, and stops
     * and releases both audio objects. The fields are nulled so that a second call skips every
     * step. An IOException from any close skips the remaining steps, including the nulling.
     */
    public void closeSocket() {
        try {
            isRunning=false;

                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != outputStream) {
                    outputStream.close();
                }
                if (null != socket) {
                    socket.close();
                    socket.getInputStream().close();
                    socket.getOutputStream().close();

                }
                if (null != audioTrack) {
                    audioTrack.stop(); // 播放对象
                    audioTrack.release();
                }
                if (audioRecord != null) {
                    audioRecord.stop(); // 录音对象
                    audioRecord.release();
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
     * Only clears the flag. The loop exits after its current pass, which may still be blocked in a
     * socket read, and run() then closes everything in its finally block.
     */
    public void cancel() {
        isRunning=false;
    }

    private void playAndMic() {

        // Playback at 12800 Hz, stereo, 16-bit, in streaming mode, so data is fed with write() as
        // it arrives.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 12800, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);

        audioTrack.play();

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 12800, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord.startRecording();
        // Each pass moves at most 1024 bytes each way: at 4 bytes per stereo 16-bit frame that is
        // 256 frames, 20 ms at 12800 Hz.
        byte playBuffer[] = new byte[1024];
        byte micBuffer[] = new byte[1024];
        // The loop keeps its own references, as closeSocket() may null the fields from another
        // thread while a pass is running.
        InputStream inputStream = this.inputStream;
        OutputStream outputStream = this.outputStream;
        AudioTrack audioTrack = this.audioTrack;
        AudioRecord audioRecord = this.audioRecord;

        // Each pass blocks twice, first in the recorder read until mic data is ready and then in
        // the socket read until the peer sends data, so sending and receiving go in lockstep.
        while (isRunning) {
            try {
                // 录音并发送
                int c_len = audioRecord.read(micBuffer, 0, micBuffer.length);
                // A negative count is the recorder's error code: nothing to send.
                if (c_len > 0) {
                    outputStream.write(micBuffer, 0, c_len);
                }
                if(onBlock!=null){
                    onBlock.callBack();
                }
                // 播放音频
                int p_Len = inputStream.read(playBuffer);
                // -1: the other side closed the stream.
                if (p_Len < 0) {
                    throw new EOFException();
                }
                // Only the p_Len bytes just read are played, since read() may return fewer than
                // 1024.
                audioTrack.write(playBuffer, 0, p_Len);

            } catch (IOException e) {
                e.printStackTrace();
                // After this call isRunning is false, so the loop ends after this pass; run()'s
                // finally then calls closeSocket() again, which finds the fields null.
                closeSocket();
            }
        }


    }


}
