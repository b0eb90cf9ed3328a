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

/** Job: the in-call screen: duration, mute, speaker, DTMF, hang up with history. */
public class InCallJobTest extends JobTest {

    @Test
    public void inCallControlsWorkAndHangingUpReturnsHomeWithHistory() {
        Box box = new Box("STbox-01", "S7C013");
        linkedHome(box);
        ActivityController<SYCallingActivity> pad = Robolectric.buildActivity(SYCallingActivity.class,
                new Intent(app, SYCallingActivity.class).putExtra("phoneNumber", "13800000000")).setup();
        click(pad.get(), R.id.ll_callphone_item4Id);
        await("call written", () -> box.written(0x05).size() == 1);
        box.push(box.status(3, true, 1, 60, 1));
        await("call screen", () -> started(pad.get()) != null);
        ActivityController<SYCallphoneActivity> call = open(pad.get());
        SYCallphoneActivity screen = call.get();

        box.push(box.status(3, true, 2, 60, 1));
        await("duration runs", () -> text(screen, R.id.tv_callphone_timeId).matches("\\d\\d:\\d\\d"));

        ImageView mic = screen.findViewById(R.id.app_callphone_item1);
        await("mic muted", () -> {
            if (!mic.isSelected()) {
                mic.performClick();
            }
            return mic.isSelected();
        });
        assertEquals(R.mipmap.app_callphone_item1_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        ImageView sound = screen.findViewById(R.id.app_callphone_item2);
        sound.performClick();
        assertTrue(sound.isSelected());
        click(screen, R.id.app_callphone_item5);
        assertTrue(((AudioManager) app.getSystemService(AudioManager.class)).isSpeakerphoneOn());

        click(screen, R.id.app_shuzishowId);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shuzi_wsId).getVisibility());
        dial(screen, "5");
        await("DTMF written", () -> box.written(0x17).size() == 1);
        assertEquals("5", Box.body(box.written(0x17).get(0)));

        click(screen, R.id.ll_callphone_item4Id);
        await("hung up", () -> screen.isFinishing());
        assertEquals(1, box.written(0x06).size());
        assertEquals(HomeActivity.class.getName(), started(screen).getComponent().getClassName());
        List<HistoryPhoneModel> history = new PhoneHistoryManger().getPhoneHistory(app);
        assertEquals("13800000000", history.get(0).phone);
        assertTrue(history.get(0).isCallOtherFlg && history.get(0).isCalledFlg);
    }
}
