/*
 * Drives the settings screen opened from a connected Home. It checks the update badge, the privacy
 * dialog, the restart write, the hotline dial intent and the locally saved SOS number. It also
 * checks hidden commands typed into the item-1 dialog, which either write frames to the box, raise
 * a toast or start debug activities. The command helper is reused for every hidden command and
 * idles the main looper so each effect is visible to the assertion that follows.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

import android.widget.ImageView;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLocalSP;

/** Job: settings: privacy policy, restart, hotline, SOS contact, hidden commands, update badge. */
public class SettingsJobTest extends JobTest {

    /**
     * Opens the input dialog, types the text and confirms, then idles so toasts and started
     * activities are recorded before the caller checks them.
     */
    private static void command(Activity settings, String text) {
        click(settings, R.id.image_setting_item1Id);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.tv_alertdialog_infoId)).setText(text);
        input.findViewById(R.id.imageview_alertdialog_okId).performClick();
        idle();
    }

    @Test
    public void settingsSendTheBoxCommandsSaveTheSosNumberAndShowHomesBadge() throws Exception {
        // The server lists an apk so that Home shows its update badge once linked.
        server.file("android", "stboxsbox", "第五时空v2.4.37.apk", new byte[]{1});
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = connectedHome(box);
        box.push(box.status(3, true, 0, 60, 1));
        // The badge must already be on Home before settings opens, which then shows it too.
        await("update badge", () -> home.get().findViewById(R.id.notificationId).getVisibility() == View.VISIBLE);
        click(home.get(), R.id.clickItem4Id);
        ActivityController<? extends Activity> settings = open(home.get());
        Activity s = settings.get();
        ImageView badge = s.findViewById(R.id.notificationId);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.mipmap.app_home_yuan1, shadowOf(badge.getDrawable()).getCreatedFromResId());

        click(s, R.id.app_setting_agreenId);
        assertEquals(app.getString(R.string.privacy_policy_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alertdialog_titleId)).getText().toString());

        click(s, R.id.image_setting_item2Id);
        // A single 0x0A frame means the restart tap wrote once.
        await("restart written", () -> box.written(0x0A).size() == 1);
        click(s, R.id.image_setting_item3Id);
        Intent dial = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The hotline tap starts a dial intent with the fixed number, not a direct call.
        assertEquals("tel:02100000000", dial.getDataString());

        click(s, R.id.rl_otainitId);
        Dialog sos = ShadowDialog.getLatestDialog();
        ((EditText) sos.findViewById(R.id.tv_alertdialog_infoId)).setText("13900000000");
        sos.findViewById(R.id.imageview_alertdialog_okId).performClick();
        // The number typed into the SOS dialog is saved through SYLocalSP; no box write is
        // asserted.
        assertEquals("13900000000", new SYLocalSP().getLoclSP_sosNumber(app));

        // The text after "sos" becomes the body of a 0x0D frame, read back with Box.body from the
        // length byte.
        command(s, "sos13700000000");
        await("sos number written", () -> box.written(0x0D).stream().anyMatch(f -> Box.body(f).equals("13700000000")));
        command(s, "pin1234");
        await("pin written", () -> box.written(0x09).size() == 1);
        assertEquals("1234", Box.body(box.written(0x09).get(0)));
        // "pin" without digits writes nothing and only shows the toast text checked below.
        command(s, "pin");
        assertEquals("异常指令", ShadowToast.getTextOfLatestToast());
        command(s, "log701");
        // The regex keeps only the text after the last dot, so the check ignores the activity's
        // package.
        assertEquals("LogInfoActivity", shadowOf(s).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        command(s, "pcm701");
        assertEquals("SimulationSboxActivity", shadowOf(s).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }
}
