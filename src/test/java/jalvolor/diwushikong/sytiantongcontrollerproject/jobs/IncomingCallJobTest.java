/*
 * Checks both ways a ringing frame from the simulated Box is shown. With Home in front, it must
 * start SYCallphoneActivity with the number and the contact's name. With the process marked as
 * background, it must attach the overlay view held in SYApplication and play its MediaPlayer.
 * Answering from the overlay writes 0x0F and, after the next status frame, opens the call screen
 * and detaches the overlay. A second ringing is declined from the overlay, which detaches it and
 * writes 0x06. SYApplication's private fields are read by reflection.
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

import android.app.ActivityManager;
import android.media.MediaPlayer;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYApplication;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Contacts;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Job: an incoming call opens the call screen in front, or the overlay with the ringtone behind. */
public class IncomingCallJobTest extends JobTest {

    /**
     * Builds the 0x12 body: two zero bytes, then 1, then the number's length and its ASCII digits.
     * For example, "13600000000" gives a 15-byte body with body[3] = 11.
     */
    private static byte[] ringing(String number) {
        byte[] n = number.getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[4 + n.length];
        body[2] = 1;
        body[3] = (byte) n.length;
        System.arraycopy(n, 0, body, 4, n.length);
        return Box.frame(0x12, body);
    }

    /**
     * Reads a private field of SYApplication from the running app instance.
     */
    private Object field(String name) throws Exception {
        Field f = SYApplication.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }

    @Test
    public void ringingOpensTheCallScreenInFrontAndTheOverlayBehindWhichAnswersOrDeclines() throws Exception {
        Contacts.install("李四", "13600000000");
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = linkedHome(box);
        // Ringing is pushed only after the contact list has loaded, so the number can be matched
        // to 李四 for the userName extra.
        await("contacts loaded", () -> jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg);

        box.push(box.status(3, true, 1, 60, 1));
        box.push(ringing("13600000000"));
        await("call screen", () -> started(home.get()) != null);
        Intent call = started(home.get());
        assertEquals(SYCallphoneActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("13600000000", call.getStringExtra("phoneNumber"));
        assertEquals("李四", call.getStringExtra("userName"));
        box.push(box.status(3, true, 0, 60, 1));
        // These two frames end the first ringing before the background case starts.
        box.push(Box.frame(0x12, new byte[]{0, 0, 0, 0}));

        // 应用在后台: 悬浮窗和铃声
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // The shadow ActivityManager reports the app's only process as background. Home is also
        // paused and stopped, so no activity is in front.
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(behind));
        home.pause().stop();
        box.push(box.status(3, true, 1, 60, 1));
        box.push(ringing("13500000000"));
        // The view is taken before it is attached; a non-null parent shows that it has been added.
        View overlay = (View) field("mPushView");
        await("overlay shown", () -> overlay.getParent() != null);
        assertEquals("13500000000", ((TextView) overlay.findViewById(R.id.tv_pushWindow_item2Id)).getText().toString());
        assertTrue(((MediaPlayer) field("mediaPlayer")).isPlaying());

        overlay.findViewById(R.id.pushimageOnId).performClick();
        await("answer written", () -> box.written(0x0F).size() == 1);
        box.push(box.status(3, true, 2, 60, 1));
        // Both conditions must hold together: the call screen has started and the overlay has been
        // removed.
        await("call screen on answer", () -> started(home.get()) != null && overlay.getParent() == null);
        assertEquals("13500000000", started(home.get()).getStringExtra("phoneNumber"));

        // 再来一个电话, 拒接
        box.push(box.status(3, true, 0, 60, 1));
        box.push(Box.frame(0x12, new byte[]{0, 0, 0, 0}));
        box.push(box.status(3, true, 1, 60, 1));
        box.push(ringing("13500000000"));
        await("overlay shown again", () -> overlay.getParent() != null);
        overlay.findViewById(R.id.pushimageOffId).performClick();
        // idle() runs the main looper so that the overlay removal can be checked at once; the 0x06
        // write is awaited.
        idle();
        assertNull(overlay.getParent());
        await("decline written", () -> !box.written(0x06).isEmpty());
    }
}
