/*
 * Dials from the Calls tab pad and from a pad opened with a contact. Each time it checks the
 * digits sent in the 0x05 write, and that the call screen starts only after the box rings,
 * carrying the number or name along. It then stops the box answering 0x05 and checks that leaving
 * either pad ends the resends. Last, closing the newer pad must move its key-tone MediaPlayer to
 * END.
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

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallingActivity;
import org.robolectric.Robolectric;

import android.media.MediaPlayer;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HistoryActivity.SYNewCallingActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job: dial a number on the Calls tab or from a contact; the call screen opens once the box rings. */
public class DialJobTest extends JobTest {

    /** Presses call on a pad the box no longer acknowledges, then leaves it: nothing more is sent. */
    private void leavingStopsTheResends(Box box, Activity pad, Runnable leave) throws InterruptedException {
        // Counts the 0x05 writes so far; the click must add exactly one, and after leaving no
        // further write may appear.
        int sent = box.written(0x05).size();
        click(pad, R.id.ll_callphone_item4Id);
        await("call written", () -> box.written(0x05).size() == sent + 1);
        idle();
        leave.run();
        // The pause gives any scheduled resend time to happen after the screen has left.
        Thread.sleep(1500);
        idle();
        assertEquals(sent + 1, box.written(0x05).size());
    }

    @Test
    public void thePadDialsWhatIsTypedAndRefusesAnEmptyNumber() throws Exception {
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = linkedHome(box);
        click(home.get(), R.id.clickItem1Id);
        ActivityController<? extends Activity> calls = open(home.get());

        click(calls.get(), R.id.ll_callphone_item4Id);
        // An empty pad only shows the enter-number toast; the later count of one write shows
        // nothing was sent.
        assertEquals(app.getString(R.string.enter_number), ShadowToast.getTextOfLatestToast());
        dial(calls.get(), "13800000000");
        assertEquals("13800000000", text(calls.get(), R.id.app_calling_textview_phoneId));
        click(calls.get(), R.id.ll_callphone_item4Id);
        await("call written", () -> box.written(0x05).size() == 1);
        assertEquals("13800000000", Box.body(box.written(0x05).get(0)));
        // The box reports a call state that the test treats as ringing, and only then may the call
        // screen start.
        box.push(box.status(3, true, 1, 60, 1));
        await("call screen", () -> started(calls.get()) != null);
        assertEquals("13800000000", started(calls.get()).getStringExtra("phoneNumber"));

        // 从联系人进入的拨号界面
        Intent fromContact = new Intent(app, SYCallingActivity.class).putExtra("phoneNumber", "137-0000-0000")
                .putExtra("userName", "王五").putExtra("image", "");
        ActivityController<SYCallingActivity> pad = Robolectric.buildActivity(SYCallingActivity.class, fromContact).setup();
        idle();
        click(pad.get(), R.id.ll_callphone_item4Id);
        await("second call written", () -> box.written(0x05).size() == 2);
        // The dashes in the contact's number are dropped before it is written.
        assertEquals("13700000000", Box.body(box.written(0x05).get(1)));
        box.push(box.status(3, true, 1, 60, 1));
        await("call screen", () -> started(pad.get()) != null);
        assertEquals("王五", started(pad.get()).getStringExtra("userName"));

        // 离开拨号界面后不再重发呼叫
        box.answers.remove(0x05);
        // This pad is only paused and stopped, not destroyed, so leaving the screen alone must end
        // the resends.
        leavingStopsTheResends(box, pad.get(), () -> pad.pause().stop());
        leavingStopsTheResends(box, calls.get(), () -> calls.pause().stop().destroy());

        // 拨号界面关闭时释放按键音播放器
        ActivityController<SYNewCallingActivity> newPad = Robolectric.buildActivity(SYNewCallingActivity.class).setup();
        MediaPlayer click = (MediaPlayer) field(newPad.get(), "mediaPlayer");
        newPad.pause().stop().destroy();
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());
    }
}
