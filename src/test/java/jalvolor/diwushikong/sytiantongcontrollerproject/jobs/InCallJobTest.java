/*
 * Runs the in-call screen end to end against a simulated Box. placeCall dials from
 * SYCallingActivity and returns the SYCallphoneActivity that opens once the Box rings; the main
 * method then uses duration, mute, speaker, DTMF and hang-up and checks the frames written and the
 * call history. A second call, made after the link drops and comes back, reaches the Bluetooth
 * audio thread by reflection. It feeds bytes into that thread's socket to check that playback
 * waits for a full 1024-byte block and that muting stops the microphone stream.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallphoneActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

import android.media.AudioManager;
import android.widget.ImageView;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallingActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.HistoryPhoneModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.PhoneHistoryManger;
import org.robolectric.Robolectric;
import java.util.List;

import android.bluetooth.BluetoothSocket;
import android.media.AudioRecord;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.Client.SYBluetoothClient_IISSleepThread;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import static org.junit.Assert.assertArrayEquals;

/** Job: the in-call screen: duration, mute, speaker, DTMF, hang up with history. */
public class InCallJobTest extends JobTest {

    /**
     * Wraps InputStream.available for use inside await lambdas and drain; an IOException becomes
     * an AssertionError, which fails the run.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads away what the app sends for the given time; the byte count. */
    private static long drain(InputStream in, long millis) throws Exception {
        // Skips all available bytes every 20 ms until the window ends. The total is what the app
        // wrote in that window, so 0 means nothing was sent.
        long bytes = 0;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            bytes += in.skip(available(in));
            Thread.sleep(20);
        }
        return bytes;
    }

    /** Dials from a contact's pad; the call screen opens once the box rings. */
    private ActivityController<SYCallphoneActivity> placeCall(Box box) {
        // The 0x05 writes are counted first, so the await sees exactly one new write even after an
        // earlier call has already written some.
        int calls = box.written(0x05).size();
        ActivityController<SYCallingActivity> pad = Robolectric.buildActivity(SYCallingActivity.class,
                new Intent(app, SYCallingActivity.class).putExtra("phoneNumber", "13800000000")).setup();
        click(pad.get(), R.id.ll_callphone_item4Id);
        await("call written", () -> box.written(0x05).size() == calls + 1);
        // This status frame is the ringing report the Javadoc refers to. Without it, started(pad)
        // stays null and the await times out.
        box.push(box.status(3, true, 1, 60, 1));
        await("call screen", () -> started(pad.get()) != null);
        return open(pad.get());
    }

    /**
     * The mic is clicked only while it is unselected, and the click is retried inside await until
     * the mic is selected. So a mic that is already muted is never toggled back on.
     */
    private static void mute(ImageView mic) {
        await("mic muted", () -> {
            if (!mic.isSelected()) {
                mic.performClick();
            }
            return mic.isSelected();
        });
    }

    @Test
    public void inCallControlsWorkAndHangingUpReturnsHomeWithHistory() throws Exception {
        // 手机麦克风: 录音停止后读不到数据
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The buffer is never filled; only the returned count changes: sizeInBytes while
            // RECORDSTATE_RECORDING, 0 otherwise.
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? sizeInBytes : 0;
            }
        });
        Box box = new Box("STbox-01", "S7C013");
        linkedHome(box);
        ActivityController<SYCallphoneActivity> call = placeCall(box);
        SYCallphoneActivity screen = call.get();

        box.push(box.status(3, true, 2, 60, 1));
        // The timer must show two digits, a colon and two digits, for example 00:01.
        await("duration runs", () -> text(screen, R.id.tv_callphone_timeId).matches("\\d\\d:\\d\\d"));

        ImageView mic = screen.findViewById(R.id.app_callphone_item1);
        mute(mic);
        assertEquals(R.mipmap.app_callphone_item1_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        ImageView sound = screen.findViewById(R.id.app_callphone_item2);
        sound.performClick();
        assertTrue(sound.isSelected());
        click(screen, R.id.app_callphone_item5);
        // The speaker state is read from the system AudioManager, not from the view.
        assertTrue(((AudioManager) app.getSystemService(AudioManager.class)).isSpeakerphoneOn());

        click(screen, R.id.app_shuzishowId);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shuzi_wsId).getVisibility());
        dial(screen, "5");
        // One key press must give exactly one 0x17 write, with body "5".
        await("DTMF written", () -> box.written(0x17).size() == 1);
        assertEquals("5", Box.body(box.written(0x17).get(0)));

        click(screen, R.id.ll_callphone_item4Id);
        await("hung up", () -> screen.isFinishing());
        // Hanging up writes exactly one 0x06 frame, and Home is the next activity started.
        assertEquals(1, box.written(0x06).size());
        assertEquals(HomeActivity.class.getName(), started(screen).getComponent().getClassName());
        // The newest entry is expected at index 0, with both flags set.
        List<HistoryPhoneModel> history = new PhoneHistoryManger().getPhoneHistory(app);
        assertEquals("13800000000", history.get(0).phone);
        assertTrue(history.get(0).isCallOtherFlg && history.get(0).isCalledFlg);

        // 301 型设备的通话: 只收到半块声音时等收满整块再播放; 麦克风静音后不再发送
        box.outOfReach();
        // Waiting for the link to go down before waiting for it to come back ensures that the
        // second call runs on a new connection with version cleared.
        await("link dropped", () -> !linked());
        box.version = null;
        await("reconnected", () -> linked());
        box.push(box.status(3, true, 0, 60, 1));
        ActivityController<SYCallphoneActivity> call301 = placeCall(box);
        box.push(box.status(3, true, 2, 60, 1));
        // The audio thread and its socket are private fields read by reflection. The socket can be
        // null until the thread connects, hence the null check inside the await.
        SYBluetoothClient_IISSleepThread audio = (SYBluetoothClient_IISSleepThread) field(call301.get(), "bluetoothClientThread");
        await("call audio connected", () -> field(audio, "socket") != null && ((BluetoothSocket) field(audio, "socket")).isConnected());
        BluetoothSocket socket = (BluetoothSocket) field(audio, "socket");
        // In Robolectric's BluetoothSocket shadow, getOutputStreamSink yields what the app writes,
        // and getInputStreamFeeder (below) supplies what the app reads.
        InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
        await("microphone streamed", () -> available(fromPhone) > 0);

        List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
        // The listener may run off the test thread, so played is a synchronized list.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // Even bytes hold i/2 and odd bytes hold 0; for example, bytes 0 to 5 are 0,0,1,0,2,0.
        // Cutting or reordering the block would change what applySmoothing returns.
        byte[] voice = new byte[1024];
        for (int i = 0; i < voice.length; i += 2) {
            voice[i] = (byte) (i / 2);
        }
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
        // Only 512 of the 1024 bytes are sent, and after 300 ms nothing may have played yet.
        toPhone.write(voice, 0, 512);
        toPhone.flush();
        Thread.sleep(300);
        assertTrue(played.isEmpty());
        toPhone.write(voice, 512, 512);
        toPhone.flush();
        await("sound played", () -> !played.isEmpty());
        // The second half completes the block, and the first buffer played must equal
        // applySmoothing over all 1024 bytes.
        assertArrayEquals(audio.applySmoothing(voice), played.get(0));

        mute(call301.get().findViewById(R.id.app_callphone_item1));
        // The first drain throws away data already in flight at mute time; only the second 1200 ms
        // window must be empty.
        drain(fromPhone, 1200);
        assertEquals(0, drain(fromPhone, 1200));
    }
}
